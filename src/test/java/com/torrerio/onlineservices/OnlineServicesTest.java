/*
 * Exercises the geocoding, reverse geocoding, route, POI search and coordinate conversion clients
 * under Robolectric, against CloudServicesServer, a local HTTP server that answers from a fixed
 * table of places. Every client gets a callback that appends whatever it is handed, a result
 * object or an error string, to the shared results list. awaitResult() idles the main looper until
 * that list is non-empty and takes the oldest entry. Each request must therefore be awaited before
 * the next one is issued, and a failure that reaches a typed cast surfaces as a
 * ClassCastException.
 */
package com.torrerio.onlineservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torrerio.Looping;
import com.torrerio.data.Point2D;
import com.torrerio.data.Point2Ds;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.CloudServicesServer;

@RunWith(RobolectricTestRunner.class)
public class OnlineServicesTest {
	private static final String KEY = "test-key";
	private final List<Object> results = new ArrayList<Object>();

	@Before
	public void start() throws Exception {
		// start() returns at once if the server already runs, so the server stays up across tests;
		// the test that stops it is followed by a start() in the next test's setup.
		CloudServicesServer.start();
	}

	private Object awaitResult() throws InterruptedException {
		Looping.idleUntil(() -> !results.isEmpty());
		return results.remove(0);
	}

	private Geocoding geocoding() {
		Geocoding geocoding = new Geocoding();
		geocoding.setKey(KEY);
		geocoding.setGeocodingCallback(new Geocoding.GeocodingCallback() {
			public void geocodeSuccess(List<GeocodingData> list) {
				results.add(list);
			}

			public void reverseGeocodeSuccess(GeocodingData data) {
				results.add(data);
			}

			public void geocodeFailed(String error) {
				results.add(error);
			}
		});
		return geocoding;
	}

	@Test
	@SuppressWarnings("unchecked")
	public void geocodesAnAddress() throws Exception {
		GeocodingParameter parameter = new GeocodingParameter();
		// The server keeps places in the city whose name plus address contains the landmark, in
		// table order, which yields two matches here.
		parameter.setLandmark("大学");
		parameter.setCity("北京市");
		geocoding().geocoding(parameter);
		List<GeocodingData> matches = (List<GeocodingData>) awaitResult();
		assertEquals(2, matches.size());
		assertEquals("北京大学", matches.get(0).getName());
		assertEquals("清华大学", matches.get(1).getName());
		assertEquals("双清路", matches.get(1).getAddress().getStreetNumber().getStreet());
		assertEquals(116.3264, matches.get(1).getLocation().getX(), 1e-9);

		// The server strips spaces from the address before matching, so this landmark still finds
		// a place by its street and number.
		parameter.setLandmark("颐和园路 5号");
		geocoding().geocoding(parameter);
		matches = (List<GeocodingData>) awaitResult();
		assertEquals("北京大学", matches.get(0).getName());
	}

	@Test
	public void reverseGeocodesALocation() throws Exception {
		// The server answers with the nearest place and its distance in metres, rounded and sent
		// as text.
		geocoding().reverseGeocoding(new Point2D(116.3975, 39.9090));
		GeocodingData data = (GeocodingData) awaitResult();
		assertEquals("天安门", data.getName());
		assertEquals("110100", data.getAddress().getCityCode());
		assertEquals("110101", data.getAddress().getCountyCode());
		assertEquals("33", data.getAddress().getStreetNumber().getDistance());
	}

	@Test
	public void failsWithTheServersTextOrWithoutAKey() throws Exception {
		GeocodingParameter parameter = new GeocodingParameter();
		parameter.setLandmark("大学");
		// An empty city fails the server's required-parameter check with status 400, and that
		// error text is expected to reach geocodeFailed unchanged.
		parameter.setCity("");
		geocoding().geocoding(parameter);
		assertEquals("Parameter city is missing", awaitResult());
		try {
			// Without setKey the client throws IllegalStateException at once, before any request
			// is made.
			new Geocoding().reverseGeocoding(new Point2D(1, 1));
			fail("A request went without a key");
		} catch (IllegalStateException e) {
			assertEquals("Key: the object has been disposed or is not set", e.getMessage());
		}
	}

	/**
	 * Routes between two fixed points, through passPoints if they are not null, and waits for the
	 * answer.
	 */
	private NavigationOnlineData route(Point2Ds passPoints, RouteType type) throws Exception {
		NavigationOnline navigation = new NavigationOnline();
		navigation.setKey(KEY);
		navigation.setNavigationOnlineCallback(new NavigationOnline.NavigationOnlineCallback() {
			public void calculateSuccess(NavigationOnlineData data) {
				results.add(data);
			}

			public void calculateFailed(String error) {
				results.add(error);
			}
		});
		NavigationOnlineParameter parameter = new NavigationOnlineParameter();
		parameter.setStartPoint(new Point2D(116.3972, 39.9163));
		parameter.setEndPoint(new Point2D(116.4270, 39.9029));
		parameter.setPassPoints(passPoints);
		parameter.setRouteType(type);
		navigation.routeAnalyst(parameter);
		return (NavigationOnlineData) awaitResult();
	}

	@Test
	public void plansRoutes() throws Exception {
		// With no pass points the path is just the start and the end. There is one leg, named
		// after the place nearest its end, and the total length is that leg rounded to whole
		// metres.
		NavigationOnlineData direct = route(null, RouteType.MIN_LENGTH);
		assertEquals(2, direct.getRoute().getPart(0).getCount());
		assertEquals(1, direct.getPathInfos().size());
		assertEquals("北京站", direct.getPathInfos().get(0).getRoadName());
		assertEquals(Math.round(direct.getPathInfos().get(0).getLength()), Long.parseLong(direct.getLength()));

		Point2Ds passPoints = new Point2Ds();
		// The pass point becomes the path's second vertex. The first leg is named after the place
		// nearest to it, and the second leg reports the server's turn there, where 1 means left.
		passPoints.add(new Point2D(116.3975, 39.9087));
		NavigationOnlineData through = route(passPoints, RouteType.NO_HIGHWAY);
		assertEquals(116.3975, through.getRoute().getPart(0).getItem(1).getX(), 1e-9);
		assertEquals("天安门", through.getPathInfos().get(0).getRoadName());
		assertEquals(1, through.getPathInfos().get(1).getNextDirection());
		assertTrue(Long.parseLong(through.getLength()) > Long.parseLong(direct.getLength()));
		// The time is the length divided by 40 km/h in metres per second (40 / 3.6, about 11.1).
		// The server divides the unrounded length, hence the one-second tolerance.
		assertEquals(Long.parseLong(through.getLength()) / (40 / 3.6), Long.parseLong(through.getTime()), 1);
	}

	private POIQuery poiQuery() {
		// POIQuery takes an application Context, and its key travels in the parameter rather than
		// on the client.
		POIQuery query = new POIQuery(RuntimeEnvironment.getApplication());
		query.setPOIQueryCallback(new POIQuery.POIQueryCallback() {
			public void querySuccess(POIQueryResult result) {
				results.add(result);
			}

			public void queryFailed(String error) {
				results.add(error);
			}
		});
		return query;
	}

	private static POIQueryParameter poiParameter() {
		POIQueryParameter parameter = new POIQueryParameter();
		parameter.setKey(KEY);
		parameter.setKeywords("东城区");
		parameter.setPageSize(3);
		return parameter;
	}

	@Test
	public void searchesPoisByPage() throws Exception {
		POIQuery query = poiQuery();
		POIQueryParameter parameter = poiParameter();
		// The first query leaves the page number at its default, expected to be page 0, covering
		// indices 0 to 2 of five matches. Page 1 then covers 3 and 4.
		query.query(parameter);
		POIQueryResult first = (POIQueryResult) awaitResult();
		parameter.setPageNumber(1);
		query.query(parameter);
		POIQueryResult second = (POIQueryResult) awaitResult();
		assertEquals(5, first.getTotalHits());
		assertEquals(3, first.getPOIInfos().length);
		assertEquals("故宫博物院", first.getPOIInfos()[0].getName());
		assertEquals(2, second.getPOIInfos().length);
		assertEquals("天坛公园", second.getPOIInfos()[1].getName());
	}

	private CoordinateConvert converter() {
		CoordinateConvert convert = new CoordinateConvert(RuntimeEnvironment.getApplication());
		convert.setConvertCallback(new CoordinateConvert.ConvertCallback() {
			public void convertSuccesss(Point2Ds points) {
				results.add(points);
			}

			public void convertFailed(String error) {
				results.add(error);
			}
		});
		return convert;
	}

	private static CoordinateConvertParameter toMercator(Point2Ds points) {
		CoordinateConvertParameter parameter = new CoordinateConvertParameter();
		parameter.setKey(KEY);
		parameter.setSrcCoordinateType(CoordinateType.NAVINFO_AMAP_LONGITUDE_LATITUDE);
		parameter.setDestCoordinateType(CoordinateType.NAVINFO_AMAP_MERCATOR);
		parameter.setPoint2Ds(points);
		return parameter;
	}

	@Test
	public void convertsCoordinatesThereAndBack() throws Exception {
		CoordinateConvert convert = converter();
		Point2Ds points = new Point2Ds();
		points.add(new Point2D(0, 0));
		points.add(new Point2D(116.3972, 39.9163));
		points.add(new Point2D(-73.9857, 40.7484));
		CoordinateConvertParameter parameter = toMercator(points);
		convert.convert(parameter);
		Point2Ds mercator = (Point2Ds) awaitResult();
		assertEquals(3, mercator.getCount());
		// The Mercator x is the radius times the longitude in radians: 6378137 × 116.3972 × π /
		// 180 ≈ 12957277.
		assertEquals(12957277.0, mercator.getItem(1).getX(), 0.1);

		// The same converter and parameter are reused with the types swapped, so the Mercator
		// result is fed back through the inverse formulas.
		parameter.setSrcCoordinateType(CoordinateType.NAVINFO_AMAP_MERCATOR);
		parameter.setDestCoordinateType(CoordinateType.NAVINFO_AMAP_LONGITUDE_LATITUDE);
		parameter.setPoint2Ds(mercator);
		convert.convert(parameter);
		Point2Ds back = (Point2Ds) awaitResult();
		assertEquals(3, back.getCount());
		for (int i = 0; i < 3; i++) {
			assertEquals(points.getItem(i).getX(), back.getItem(i).getX(), 1e-9);
			assertEquals(points.getItem(i).getY(), back.getItem(i).getY(), 1e-9);
		}
	}

	@Test
	public void reportsFailuresWhenTheServicesAreDown() throws Exception {
		// With the server stopped the connection fails, and both clients are expected to report
		// this through their failure callback as a String.
		CloudServicesServer.stop();
		poiQuery().query(poiParameter());
		assertTrue(awaitResult() instanceof String);
		converter().convert(toMercator(new Point2Ds()));
		assertTrue(awaitResult() instanceof String);
	}
}
