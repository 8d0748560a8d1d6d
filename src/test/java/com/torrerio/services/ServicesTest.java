/*
 * Drives DataUploadService and QueryService under Robolectric against a MapDataServer started
 * fresh for each test. Both services share one callback that records each event as a string
 * (response, success, failed with its message, finished with its message) and keeps the last
 * FeatureSet in received. Every asynchronous call is followed by await() for the event it should
 * produce, which idles the main looper and then clears the list, so the calls run strictly one
 * after another. Setup creates the Cities point dataset on the server and uploads four cities,
 * which the tests expect to take SmIDs 1 to 4.
 */
package com.torrerio.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torrerio.Looping;
import com.torrerio.data.CursorType;
import com.torrerio.data.DatasetType;
import com.torrerio.data.DatasetVector;
import com.torrerio.data.Datasource;
import com.torrerio.data.FieldInfo;
import com.torrerio.data.FieldType;
import com.torrerio.data.GeoLine;
import com.torrerio.data.GeoPoint;
import com.torrerio.data.GeoRegion;
import com.torrerio.data.Point2D;
import com.torrerio.data.Point2Ds;
import com.torrerio.data.Recordset;
import com.torrerio.data.Rectangle2D;
import com.torrerio.data.SpatialQueryMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.MapDataServer;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
	/**
	 * Data service name, used by the name-based overloads and inside data.
	 */
	private static final String SERVICE = "data-world";
	private MapDataServer server;
	/**
	 * URL of the World datasource's datasets; appending a dataset name gives the dataset URL that
	 * the URL-based overloads take.
	 */
	private String data;
	private DataUploadService upload;
	private QueryService query;
	private final List<String> events = new ArrayList<String>();
	/**
	 * Overwritten by each response, so query() reads it straight after await("response").
	 */
	private FeatureSet received;

	@Before
	public void start() throws Exception {
		server = new MapDataServer();
		data = server.getUrl() + "/services/" + SERVICE + "/data/datasources/World/datasets/";
		ResponseCallback callback = new ResponseCallback() {
			public void receiveResponse(FeatureSet featureSet) {
				received = featureSet;
				events.add("response");
			}

			public void requestFailed(String errorMsg) {
				events.add("failed: " + errorMsg);
			}

			public void requestSuccess() {
				events.add("success");
			}

			public void dataServiceFinished(String msg) {
				events.add("finished: " + msg);
			}
		};
		upload = new DataUploadService(server.getUrl());
		upload.setResponseCallback(callback);
		query = new QueryService(server.getUrl());
		query.setResponseCallback(callback);
		// The dataset has to exist before a recordset is uploaded into it, hence the wait in
		// between.
		upload.addDataset(SERVICE, "World", "Cities", DatasetType.POINT);
		await("success");
		// Populations of 120, 80, 300 and 50 at (1, 1), (2, 2), (5, 5) and (9, 1); the queries
		// below are worked against these.
		upload.addRecordset(SERVICE, "World", "Cities", cities("Ash", 120, 1, 1, "Elm", 80, 2, 2, "Oak", 300, 5, 5, "Yew", 50, 9, 1));
		await("success");
	}

	@After
	public void stop() {
		// Each test gets its own server, so edits never carry over between tests.
		server.stop();
	}

	/** Idles the main looper until an event of that kind, or a failure, has arrived. */
	private String await(String kind) throws InterruptedException {
		Looping.idleUntil(() -> events.stream().anyMatch(e -> e.startsWith(kind) || e.startsWith("failed")));
		// The first event of that kind, or the first failure, wins, and clearing the list drops
		// anything later. A failure then breaks the assertion with the server's message as its
		// text, unless "failed" was the kind awaited.
		String event = events.stream().filter(e -> e.startsWith(kind) || e.startsWith("failed")).findFirst().get();
		events.clear();
		assertTrue(event, event.startsWith(kind));
		return event;
	}

	/** A local point dataset with Name and Pop fields, from name, pop, x, y quadruples. */
	private static Recordset cities(Object... rows) {
		DatasetVector cities = new Datasource().getDatasets().create("Cities", DatasetType.POINT);
		addField(cities, "Name", FieldType.TEXT);
		addField(cities, "Pop", FieldType.INT32);
		Recordset rs = cities.getRecordset(false, CursorType.DYNAMIC);
		for (int i = 0; i < rows.length; i += 4) {
			// The x and y are cast to Integer, so each quadruple must hold int coordinates; the
			// name and the population go to setFieldValue unchanged.
			rs.addNew(new GeoPoint((Integer) rows[i + 2], (Integer) rows[i + 3]));
			rs.setFieldValue("Name", rows[i]);
			rs.setFieldValue("Pop", rows[i + 1]);
		}
		return rs;
	}

	private static void addField(DatasetVector dataset, String name, FieldType type) {
		FieldInfo info = new FieldInfo();
		info.setName(name);
		info.setType(type);
		dataset.getFieldInfos().add(info);
	}

	private FeatureSet query(String layer, QueryMode mode, ServiceQueryParameter param) throws Exception {
		// The layer is addressed as dataset@World on map World of service map-world. If the query
		// reports an error instead of a response, await fails the test.
		param.setQueryLayerName(layer + "@World");
		query.query(server.getUrl() + "/services/map-world/maps/World", param, mode);
		await("response");
		return received;
	}

	private List<String> names(String layer, String filter) throws Exception {
		ServiceQueryParameter param = new ServiceQueryParameter();
		param.setAttributeFilter(filter);
		return names(layer, QueryMode.SqlQuery, param);
	}

	private List<String> names(String layer, QueryMode mode, ServiceQueryParameter param) throws Exception {
		List<String> names = new ArrayList<String>();
		FeatureSet fs = query(layer, mode, param);
		// A null feature set gives an empty list; otherwise a name is read from each feature until
		// the cursor passes the end.
		for (; fs != null && !fs.isEOF(); fs.moveNext()) {
			names.add(fs.getString("Name"));
		}
		return names;
	}

	private static ServiceQueryParameter around(double x, double y, QueryOption option) {
		ServiceQueryParameter param = new ServiceQueryParameter();
		param.setQueryGeomety(new GeoPoint(x, y));
		param.setQueryOption(option);
		return param;
	}

	/** Points from x, y pairs. */
	private static Point2Ds points(double... xy) {
		Point2Ds points = new Point2Ds();
		for (int i = 0; i < xy.length; i += 2) {
			points.add(new Point2D(xy[i], xy[i + 1]));
		}
		return points;
	}

	@Test
	public void queriesByEveryMode() throws Exception {
		// This overload takes the service, map and layer from the parameter. Pop > 100 keeps Ash
		// (120) and Oak (300), in upload order.
		ServiceQueryParameter param = new ServiceQueryParameter();
		param.setQueryServiceName("map-world");
		param.setQueryMapName("World");
		param.setQueryLayerName("Cities@World");
		param.setAttributeFilter("Pop > 100");
		query.query(param, QueryMode.SqlQuery);
		await("response");
		assertEquals(2, received.getFeatureCount());
		assertEquals(120, received.getInt32("Pop"));
		received.moveLast();
		assertEquals("Oak", received.getString("Name"));

		param = new ServiceQueryParameter();
		// The bounds (0, 0) to (3, 3) hold Ash at (1, 1) and Elm at (2, 2); the second of them is
		// Elm, with x 2.
		param.setQueryBounds(new Rectangle2D(0, 0, 3, 3));
		param.setQueryOption(QueryOption.GEOMETRY);
		FeatureSet fs = query("Cities", QueryMode.BoundsQuery, param);
		assertEquals(2, fs.getFeatureCount());
		fs.moveNext();
		assertEquals(2.0, ((GeoPoint) fs.getGeometry()).getX(), 0);

		// Seen from (5, 4), Oak is 1 away while Ash and Yew are each 5 away, so a distance of 1.5
		// keeps only Oak.
		param = around(5, 4, QueryOption.ATTRIBUTEANDGEOMETRY);
		param.setQueryDistance(1.5);
		fs = query("Cities", QueryMode.DistanceQuery, param);
		assertEquals(1, fs.getFeatureCount());
		assertEquals("Oak", fs.getString("Name"));
		assertEquals(5.0, ((GeoPoint) fs.getGeometry()).getY(), 0);

		// Seen from (8, 2), Yew at (9, 1) is √2 ≈ 1.41 away and Oak at (5, 5) is √18 ≈ 4.24 away,
		// so Yew is nearest.
		fs = query("Cities", QueryMode.FindNearest, around(8, 2, QueryOption.ATTRIBUTE));
		assertEquals(1, fs.getFeatureCount());
		assertEquals("Yew", fs.getString("Name"));

		GeoRegion region = new GeoRegion();
		// The triangle's upper edge is y = 0.3x. Yew at (9, 1) lies below it (2.7 at x 9), while
		// Ash and Elm lie above it (0.3 and 0.6).
		region.addPart(points(0, 0, 10, 0, 10, 3));
		param = new ServiceQueryParameter();
		param.setQueryGeomety(region);
		fs = query("Cities", QueryMode.SpatialQuery, param);
		assertEquals(1, fs.getFeatureCount());
		assertEquals("Yew", fs.getString("Name"));

		// A name holding double quotes, matched by a single-quoted literal, checks that quotes
		// survive both the upload and the filter.
		upload.addRecordset(data + "Cities", cities("Ash \"the Elder\"", 10, 20, 20));
		await("success");
		assertEquals(Arrays.asList("Ash \"the Elder\""), names("Cities", "Name = 'Ash \"the Elder\"'"));
	}

	@Test
	public void ordersGroupsAndNarrowsQueries() throws Exception {
		ServiceQueryParameter param = new ServiceQueryParameter();
		// By Pop descending, the order is Oak, Ash, Elm, Yew. Starting at record 1 and taking two
		// skips Oak and returns Ash and Elm, so the start is zero-based.
		param.setOrderBy(new String[] { "Pop DESC" });
		param.setQueryRecordStart(1);
		param.setExpectRecordCount(2);
		assertEquals(Arrays.asList("Ash", "Elm"), names("Cities", QueryMode.SqlQuery, param));

		param = new ServiceQueryParameter();
		// Only the two listed fields come back, in upload order, so the first feature is Ash.
		param.setResultFields(new String[] { "Pop", "Name" });
		FeatureSet fs = query("Cities", QueryMode.SqlQuery, param);
		assertEquals(2, fs.getFieldCount());
		assertEquals(120, fs.getInt32("Pop"));
		assertEquals("Ash", fs.getString("Name"));

		// Fir shares Pop 80 with Elm. Grouping by Pop gives one row per value, ordered 50, 80,
		// 120, 300, and the group of 80 is expected to carry the name of the earlier row, Elm.
		upload.addRecordset(data + "Cities", cities("Fir", 80, 7, 7));
		await("success");
		param = new ServiceQueryParameter();
		param.setGroupBy(new String[] { "Pop" });
		param.setOrderBy(new String[] { "Pop" });
		assertEquals(Arrays.asList("Yew", "Elm", "Ash", "Oak"), names("Cities", QueryMode.SqlQuery, param));

		upload.addDataset(SERVICE, "World", "Roads", DatasetType.LINE);
		await("success");
		DatasetVector roads = new Datasource().getDatasets().create("Roads", DatasetType.LINE);
		addField(roads, "Name", FieldType.TEXT);
		Recordset rs = roads.getRecordset(false, CursorType.DYNAMIC);
		// Inner ends at (3, 3), inside the square; Across ends at (6, 6), outside it.
		Object[] rows = { "Inner", 3, "Across", 6 };
		for (int i = 0; i < rows.length; i += 2) {
			GeoLine line = new GeoLine();
			// Each road runs from (1, 1) to (n, n), with n taken from its row.
			line.addPart(points(1, 1, (Integer) rows[i + 1], (Integer) rows[i + 1]));
			rs.addNew(line);
			rs.setFieldValue("Name", rows[i]);
		}
		upload.addRecordset(data + "Roads", rs);
		await("success");
		GeoRegion square = new GeoRegion();
		square.addPart(points(0, 0, 4, 0, 4, 4, 0, 4));
		param = new ServiceQueryParameter();
		param.setQueryGeomety(square);
		// CONTAIN keeps only lines lying wholly inside the square, so Across, which leaves it, is
		// dropped.
		param.setSpatialQueryMode(SpatialQueryMode.CONTAIN);
		assertEquals(Arrays.asList("Inner"), names("Roads", QueryMode.SpatialQuery, param));
	}

	@Test
	public void addsFeatures() throws Exception {
		// One feature is added by dataset URL and one by service, datasource and dataset names;
		// Ivy has no Pop. SmID > 4 picks out both, as they follow the four seeded rows.
		upload.addFeature(data + "Cities", new Feature(new String[] { "Name", "Pop" }, new String[] { "Fir", "7" }, new GeoPoint(3, 3)));
		await("success");
		upload.addFeature(SERVICE, "World", "Cities", new Feature(new String[] { "Name" }, new String[] { "Ivy" }, new GeoPoint(4, 4)));
		await("success");
		assertEquals(Arrays.asList("Fir", "Ivy"), names("Cities", "SmID > 4"));
	}

	@Test
	public void modifiesFeatures() throws Exception {
		upload.modifyFeature(data + "Cities", 1, new Feature(new String[] { "Name" }, new String[] { "Ashby" }, new GeoPoint(1, 1)));
		await("success");
		upload.modifyFeature(SERVICE, "World", "Cities", 2, new Feature(new String[] { "Pop" }, new String[] { "81" }, new GeoPoint(2, 2)));
		await("success");
		// Changing only the Pop of feature 2 leaves its name Elm, and the rename of feature 1
		// shows up as Ashby.
		assertEquals(Arrays.asList("Ashby", "Elm"), names("Cities", "SmID < 3"));
		assertEquals(Arrays.asList("Elm"), names("Cities", "Pop = 81"));
	}

	@Test
	public void deletesFeatures() throws Exception {
		// Three ways to delete: an ID array by dataset URL, an ID array by names, and a feature
		// URL ending in its ID. Removing 1, 2 and 4 leaves Oak, ID 3.
		upload.deleteFeature(data + "Cities", new int[] { 1 });
		await("success");
		upload.deleteFeature(SERVICE, "World", "Cities", new int[] { 2 });
		await("success");
		upload.deleteFeature(data + "Cities/features/4");
		await("success");
		assertEquals(Arrays.asList("Oak"), names("Cities", ""));
	}

	@Test
	public void uploadsRecordsetByUrl() throws Exception {
		upload.addRecordset(data + "Cities", cities("Fir", 7, 3, 3, "Ivy", 8, 4, 4));
		await("success");
		// Pop < 10 matches only the two new rows, since every seeded population is 50 or more.
		assertEquals(Arrays.asList("Fir", "Ivy"), names("Cities", "Pop < 10"));

		upload.addDataset(SERVICE, "World", "Notes", DatasetType.TABULAR);
		await("success");
		DatasetVector notes = new Datasource().getDatasets().create("Notes", DatasetType.TABULAR);
		addField(notes, "Name", FieldType.TEXT);
		Recordset rs = notes.getRecordset(false, CursorType.DYNAMIC);
		for (String name : new String[] { "Fir", "Ivy" }) {
			rs.addNew(null);
			rs.setFieldValue("Name", name);
		}
		upload.addRecordset(data + "Notes", rs);
		await("success");
		ServiceQueryParameter param = new ServiceQueryParameter();
		param.setQueryOption(QueryOption.ATTRIBUTE);
		// The tabular rows have no geometry and are queried with attributes only.
		assertEquals(Arrays.asList("Fir", "Ivy"), names("Notes", QueryMode.SqlQuery, param));
	}

	@Test
	public void createsCopiesAndDeletesDatasets() throws Exception {
		// This overload takes a datasource URL and a dataset name. The next call copies World's
		// Cities into a new Towns dataset, where only Oak has Pop 300 or more, while the new Roads
		// holds no rows.
		upload.addDataset(server.getUrl() + "/services/" + SERVICE + "/data/datasources/World", "Roads", DatasetType.LINE);
		await("success");
		upload.addDataset(SERVICE, "World", "Towns", "World", "Cities");
		await("success");
		assertEquals(Arrays.asList("Oak"), names("Towns", "Pop >= 300"));
		assertEquals(new ArrayList<String>(), names("Roads", ""));

		upload.deleteDataset(data + "Towns");
		await("success");
		upload.deleteDataset(SERVICE, "World", "Roads");
		await("success");
		// Once deleted, each dataset is refused at query time with a message that names it.
		assertEquals("failed: Dataset Towns does not exist in datasource World", failure("Towns"));
		assertEquals("failed: Dataset Roads does not exist in datasource World", failure("Roads"));
	}

	/**
	 * Runs a plain SQL query on the layer and returns the failure event's text; a response
	 * arriving instead fails the test.
	 */
	private String failure(String layer) throws Exception {
		ServiceQueryParameter param = new ServiceQueryParameter();
		param.setQueryLayerName(layer + "@World");
		query.query(server.getUrl() + "/services/map-world/maps/World", param, QueryMode.SqlQuery);
		return await("failed");
	}

	@Test(expected = NullPointerException.class)
	public void refusesANullArgument() {
		// A null dataset URL is expected to throw NullPointerException at once rather than reach a
		// callback.
		upload.addFeature(null, new Feature(new String[0], new String[0], null));
	}

	/**
	 * A local Cities dataset and its Cities_Table attribute table, from name, SmUserID and
	 * SmInnerFeatureID triples; a null name or SmInnerFeatureID leaves out that row.
	 */
	private static DatasetVector offline(Object... rows) {
		Datasource local = new Datasource();
		DatasetVector cities = local.getDatasets().create("Cities", DatasetType.POINT);
		addField(cities, "Name", FieldType.TEXT);
		DatasetVector table = local.getDatasets().create("Cities_Table", DatasetType.TABULAR);
		addField(table, "SmInnerFeatureID", FieldType.INT32);
		Recordset rs = cities.getRecordset(false, CursorType.DYNAMIC);
		Recordset changes = table.getRecordset(false, CursorType.DYNAMIC);
		for (int i = 0; i < rows.length; i += 3) {
			if (rows[i] != null) {
				// Each feature sits at (i, i), where i is its triple's offset (0, 3, 6, ...).
				rs.addNew(new GeoPoint(i, i));
				rs.setFieldValue("Name", rows[i]);
				rs.setFieldValue("SmUserID", rows[i + 1]);
			}
			if (rows[i + 2] != null) {
				changes.addNew(null);
				// The SmUserID links a mark row to its feature. The tests pair SmInnerFeatureID 0
				// with edited or new features and -1 with deleted ones.
				changes.setFieldValue("SmUserID", rows[i + 1]);
				changes.setFieldValue("SmInnerFeatureID", rows[i + 2]);
			}
		}
		return cities;
	}

	private static Recordset table(DatasetVector cities) {
		// Reaches Cities_Table through the dataset's own Datasource; each call opens a new
		// recordset.
		return ((DatasetVector) cities.getDatasource().getDatasets().get("Cities_Table")).getRecordset(false, CursorType.DYNAMIC);
	}

	@Test
	public void commitsAnOfflineDataset() throws Exception {
		// The commit needs a Cities_Table on the server as well as Cities.
		upload.addDataset(SERVICE, "World", "Cities_Table", DatasetType.TABULAR);
		await("success");
		// An edit mark for a feature 9 no longer held, Ash and Elm edited, Oak deleted, Yew left
		// alone, Fir new.
		DatasetVector cities = offline(null, 9, 0, "Ashby", 1, 0, "Elmwood", 2, 0, null, 3, -1, "Yew", 4, null, "Fir", 0, 0);

		// Two commits are issued back to back. The first finished event is expected to carry
		// progress text, and the next one the success message.
		upload.commitDataset(data + "Cities", cities);
		upload.commitDataset(data + "Cities", cities);
		assertTrue(await("finished").contains("正在上传数据集"));
		assertEquals("finished: Commit Dataset successfully.", await("finished"));

		// Oak is gone, Ashby and Elmwood replace the old names, Yew is untouched and Fir comes
		// last.
		assertEquals(Arrays.asList("Ashby", "Elmwood", "Yew", "Fir"), names("Cities", ""));
		Recordset rs = cities.getRecordset(false, CursorType.DYNAMIC);
		// Fir was built with SmUserID 0 and is expected to take 5, the next ID after the four
		// seeded rows.
		rs.moveLast();
		assertEquals(5, rs.getInt32("SmUserID"));
		Recordset left = table(cities);
		assertEquals(4, left.getRecordCount());
		left.moveLast();
		assertEquals(4, left.getInt32("SmInnerFeatureID"));
	}

	@Test
	public void failsACommitThatTheServerRefuses() throws Exception {
		upload.addDataset(SERVICE, "World", "Cities_Table", DatasetType.TABULAR);
		await("success");
		// Feature 7 is not on the server, so deleting it is refused.
		upload.commitDataset(data + "Cities", offline("Ashby", 1, 0, null, 7, -1));
		assertEquals("failed: Feature 7 does not exist", await("failed"));

		// The server takes Note as a number from the first row and refuses the second row's text.
		DatasetVector cities = offline("Ashby", 1, 0, "Elmwood", 2, 0, "Yew", 4, 0);
		// The new recordset starts on the first row, so the loop writes the three notes to the
		// rows in order; the Note field is added after those rows exist.
		Recordset table = table(cities);
		addField(table.getDataset(), "Note", FieldType.TEXT);
		for (String note : new String[] { "1", "late", "2" }) {
			table.setFieldValue("Note", note);
			table.moveNext();
		}
		upload.commitDataset(data + "Cities", cities);
		// The error names the refused value. Afterwards Elmwood's mark stays 0, while Yew's, which
		// comes after it, is expected to have turned positive.
		assertTrue(await("failed").contains("late"));
		table.moveFirst();
		table.moveNext();
		assertEquals(0, table.getInt32("SmInnerFeatureID"));
		table.moveNext();
		assertTrue(table.getInt32("SmInnerFeatureID") > 0);
	}

	@Test
	public void handlesServiceUrls() {
		DataUploadService service = new DataUploadService("http://maps.test:8090");
		// Given only a host and port, the URL gets the default server name iserver, and
		// setServerName replaces that segment.
		assertEquals("http://maps.test:8090/iserver", service.getUrl());
		service.setServerName("gis");
		assertEquals("http://maps.test:8090/gis", service.getUrl());
		service.setUrl("http://maps.test/iportal/世界");
		// setUrl percent-encodes non-ASCII path segments as UTF-8.
		assertEquals("http://maps.test/iportal/%E4%B8%96%E7%95%8C", service.getUrl());
		// NamesInUrl is an inner class, so it is built through a service instance. It splits a
		// dataset URL into service, datasource and dataset names, and the datasource URL is the
		// part before "/datasets/".
		ServiceBase.NamesInUrl names = service.new NamesInUrl(data + "Cities");
		assertEquals(SERVICE, names.getseviceName());
		assertEquals("World", names.getDatasourceName());
		assertEquals("Cities", names.getDatasetName());
		assertEquals(data.substring(0, data.length() - "/datasets/".length()), names.getDatasourceUrl());
	}
}
