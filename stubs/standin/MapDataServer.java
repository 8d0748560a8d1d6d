/*
 * Stand-in for the map and data REST server that com.torrerio.services talks to; test code, not
 * part of the library. It answers on 127.0.0.1 at a free port, at the paths that QueryService,
 * DataUploadService and ServiceBase request under <url>/services/<service>/:
 *   data/datasources/<ds>/datasets.json                  POST: create a dataset or copy one
 *   data/datasources/<ds>/datasets/<set>.json            GET: datasetInfo; PUT: its description;
 *                                                        DELETE
 *   data/datasources/<ds>/datasets/<set>/features.json   POST: add (returnContent=true answers the
 *                                                        new IDs); GET: featureCount and
 *                                                        childUriList; PUT: modify; DELETE: by IDs
 *   .../features/<ID>.json or .../features/<set>-<position>.json   GET, DELETE
 *   maps/<map>/queryResults.json                         POST: query layer <set>@<ds>
 * A verb other than POST comes as _method=GET|PUT|DELETE. Datasets are kept in memory in the
 * library's own data model; a feature's ID is its SmID. A field is made the first time a feature
 * names it, as INT32, DOUBLE or TEXT after its value. Failures answer a non-2xx status with
 * {"error":{"code":..,"errorMsg":..}}.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.torrerio.data.CursorType;
import com.torrerio.data.DatasetType;
import com.torrerio.data.DatasetVector;
import com.torrerio.data.Datasource;
import com.torrerio.data.FieldInfo;
import com.torrerio.data.FieldInfos;
import com.torrerio.data.FieldType;
import com.torrerio.data.GeoLine;
import com.torrerio.data.GeoPoint;
import com.torrerio.data.GeoRegion;
import com.torrerio.data.GeoText;
import com.torrerio.data.Geometry;
import com.torrerio.data.QueryParameter;
import com.torrerio.data.Recordset;
import com.torrerio.imb.jsonlib.SiJsonObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs a JDK HttpServer on the loopback address at a port the system picks, and starts it in the
 * constructor, so getUrl can be used at once and stop frees the port. Each request goes through
 * handle: the verb comes from a _method query parameter when present, otherwise from the HTTP
 * method, and the path is matched against MAP and then DATA to pick query, createDataset or
 * dataset. Datasets are shared across requests in maps keyed "datasource/name", and a datasource
 * is created the first time a dataset is made in it. A Failure answers with its own status, while
 * JSON and runtime errors answer 400, and every answer is written by respond.
 */
public class MapDataServer {
	private static final Pattern DATA = Pattern.compile(
			".*/services/[^/]+/data/datasources/([^/]+)/datasets(?:/([^/]+?))?(/features(?:/([^/]+?))?)?\\.json");
	private static final Pattern MAP = Pattern.compile(".*/services/[^/]+/maps/[^/]+/queryResults\\.json");
	private static final Pattern METHOD = Pattern.compile("_method=(\\w+)");

	private final HttpServer server;
	private final Map<String, Datasource> datasources = new HashMap<String, Datasource>();
	private final Map<String, DatasetVector> datasets = new HashMap<String, DatasetVector>();
	private final Map<String, String> descriptions = new HashMap<String, String>();

	/** An error to answer with its status. */
	static class Failure extends Exception {
		final int status;

		Failure(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	public MapDataServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** @return the server's base URL, to give to a service's constructor */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/iserver";
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		String answer;
		try {
			String query = exchange.getRequestURI().getQuery() == null ? "" : exchange.getRequestURI().getQuery();
			Matcher verb = METHOD.matcher(query);
			String method = verb.find() ? verb.group(1) : exchange.getRequestMethod();
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String path = exchange.getRequestURI().getPath();
			Matcher data = DATA.matcher(path);
			if (MAP.matcher(path).matches()) {
				answer = query(new JSONObject(body)).toString();
			} else if (!data.matches()) {
				throw new Failure(404, "No resource at " + path);
			} else if (data.group(2) == null) {
				status = 201;
				answer = createDataset(data.group(1), new JSONObject(body)).toString();
			} else {
				String base = "http://" + exchange.getRequestHeaders().getFirst("Host")
						+ path.substring(0, path.length() - ".json".length());
				Object result = dataset(data.group(1), data.group(2), data.group(3) != null, data.group(4), method,
						body, query.contains("returnContent=true"), base);
				status = "POST".equals(method) ? 201 : 200;
				answer = result.toString();
			}
		} catch (Failure e) {
			status = e.status;
			answer = error(e.status, e.getMessage());
		} catch (JSONException | RuntimeException e) {
			status = 400;
			answer = error(400, String.valueOf(e.getMessage()));
		}
		respond(exchange, status, answer);
	}

	/** Sends answer as the JSON body with that status; both stand-ins answer this way. */
	static void respond(HttpExchange exchange, int status, String answer) throws IOException {
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	static String error(int code, String message) {
		try {
			return new JSONObject().put("error", new JSONObject().put("code", code).put("errorMsg", message)).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private JSONObject createDataset(String datasourceName, JSONObject request) throws Failure, JSONException {
		DatasetVector source = null;
		String name = request.optString("datasetName", null);
		DatasetType type = null;
		if (request.has("srcDatasetName")) {
			source = find(request.getString("srcDatasourceName"), request.getString("srcDatasetName"));
			name = request.getString("destDatasetName");
			type = source.getType();
		} else {
			type = DatasetType.valueOf(request.getString("datasetType"));
		}
		if (name == null || datasets.containsKey(datasourceName + "/" + name)) {
			throw new Failure(400, "Dataset " + name + " exists already or has no name");
		}
		Datasource datasource = datasources.computeIfAbsent(datasourceName, k -> new Datasource());
		DatasetVector created = datasource.getDatasets().create(name, type);
		datasets.put(datasourceName + "/" + name, created);
		if (source != null) {
			Recordset from = source.getRecordset(false, CursorType.DYNAMIC);
			for (int i = 2; i < source.getFieldInfos().getCount(); i++) {
				created.getFieldInfos().add(new FieldInfo(source.getFieldInfos().get(i)));
			}
			Recordset to = created.getRecordset(true, CursorType.DYNAMIC);
			for (; !from.isEOF(); from.moveNext()) {
				to.addNew(from.getGeometry());
				for (int i = 2; i < source.getFieldInfos().getCount(); i++) {
					to.setFieldValue(source.getFieldInfos().get(i).getName(), from.getFieldValue(i));
				}
			}
		}
		return new JSONObject().put("succeed", true);
	}

	private DatasetVector find(String datasourceName, String name) throws Failure {
		DatasetVector dataset = datasets.get(datasourceName + "/" + name);
		if (dataset == null) {
			throw new Failure(404, "Dataset " + name + " does not exist in datasource " + datasourceName);
		}
		return dataset;
	}

	private Object dataset(String datasourceName, String name, boolean features, String feature, String method,
			String body, boolean returnContent, String base) throws Failure, JSONException {
		DatasetVector dataset = find(datasourceName, name);
		Recordset rs = dataset.getRecordset(false, CursorType.DYNAMIC);
		JSONObject done = new JSONObject().put("succeed", true);
		if (feature != null) {
			int dash = feature.lastIndexOf('-');
			boolean found = dash < 0 ? rs.seekID(Integer.parseInt(feature))
					: rs.moveFirst() && seekPosition(rs, Integer.parseInt(feature.substring(dash + 1)));
			if (!found) {
				throw new Failure(404, "Feature " + feature + " does not exist");
			}
			if ("DELETE".equals(method)) {
				deleteIDs(dataset, new JSONArray().put(rs.getInt32("SmID")));
				return done;
			}
			return feature(rs);
		}
		if (!features) {
			if ("DELETE".equals(method)) {
				datasets.remove(datasourceName + "/" + name);
				return done;
			}
			if ("PUT".equals(method)) {
				descriptions.put(datasourceName + "/" + name, new JSONObject(body).optString("description"));
				return done;
			}
			return new JSONObject().put("datasetInfo", new JSONObject().put("name", name)
					.put("type", dataset.getType().toString()).put("description", descriptions.get(datasourceName + "/" + name)));
		}
		if ("GET".equals(method)) {
			JSONArray uris = new JSONArray();
			for (int i = 0; i < rs.getRecordCount(); i++) {
				uris.put(base + "/" + name + "-" + i);
			}
			return new JSONObject().put("featureCount", rs.getRecordCount()).put("childUriList", uris);
		}
		JSONArray request = new JSONArray(body);
		if ("DELETE".equals(method)) {
			deleteIDs(dataset, request);
			return done;
		}
		JSONArray ids = new JSONArray();
		for (int i = 0; i < request.length(); i++) {
			JSONObject item = request.getJSONObject(i);
			if ("PUT".equals(method)) {
				if (!rs.seekID(item.getInt("ID"))) {
					throw new Failure(404, "Feature " + item.getInt("ID") + " does not exist");
				}
				if (item.has("geometry")) {
					rs.setGeometry(geometry(item.getJSONObject("geometry")));
				}
			} else if (!rs.addNew(item.has("geometry") ? geometry(item.getJSONObject("geometry")) : null)) {
				throw new Failure(400, "A feature of a " + dataset.getType() + " dataset needs a geometry");
			}
			setFields(dataset, rs, item.getJSONArray("fieldNames"), item.getJSONArray("fieldValues"));
			ids.put(rs.getInt32("SmID"));
		}
		if (returnContent) {
			return ids;
		}
		return "PUT".equals(method) ? done : done.put("newResourceLocation", base + "/" + ids.optInt(0));
	}

	private static boolean seekPosition(Recordset rs, int position) {
		for (int i = 0; i < position; i++) {
			rs.moveNext();
		}
		return !rs.isEOF();
	}

	private void deleteIDs(DatasetVector dataset, JSONArray ids) throws Failure, JSONException {
		for (int i = 0; i < ids.length(); i++) {
			QueryParameter parameter = new QueryParameter();
			parameter.setAttributeFilter("SmID==" + ids.getInt(i));
			Recordset rs = dataset.query(parameter);
			if (rs.isEmpty()) {
				throw new Failure(404, "Feature " + ids.getInt(i) + " does not exist");
			}
			rs.deleteAll();
		}
	}

	private static void setFields(DatasetVector dataset, Recordset rs, JSONArray names, JSONArray values)
			throws JSONException {
		for (int i = 0; i < names.length(); i++) {
			FieldInfo info = new FieldInfo();
			info.setName(names.getString(i));
			String text = values.getString(i);
			if (info.isSystemField()) {
				continue;
			}
			if (dataset.getFieldInfos().get(info.getName()) == null) {
				info.setType(text.matches("-?\\d{1,9}") ? FieldType.INT32
						: text.matches("-?\\d*\\.\\d+") ? FieldType.DOUBLE : FieldType.TEXT);
				dataset.getFieldInfos().add(info);
			}
			FieldType type = dataset.getFieldInfos().get(info.getName()).getType();
			rs.setFieldValue(info.getName(), text.isEmpty() ? null
					: type == FieldType.INT32 ? Integer.valueOf(text)
					: type == FieldType.DOUBLE ? (Object) Double.valueOf(text) : text);
		}
	}

	static Geometry geometry(JSONObject json) {
		String type = json.optString("type");
		Geometry geometry = "POINT".equals(type) ? new GeoPoint()
				: "LINE".equals(type) ? new GeoLine()
				: "REGION".equals(type) ? new GeoRegion() : "TEXT".equals(type) ? new GeoText() : null;
		if (geometry == null || !geometry.fromJson(new SiJsonObject(json.toString()))) {
			throw new IllegalArgumentException("Unreadable geometry: " + json);
		}
		return geometry;
	}

	private static JSONObject feature(Recordset rs) throws JSONException {
		FieldInfos infos = rs.getFieldInfos();
		JSONArray names = new JSONArray();
		JSONArray values = new JSONArray();
		for (int i = 0; i < infos.getCount(); i++) {
			names.put(infos.get(i).getName());
			values.put(rs.getFieldValue(i) == null ? "" : rs.getFieldValue(i).toString());
		}
		Geometry geometry = rs.getGeometry();
		return new JSONObject().put("ID", rs.getInt32("SmID")).put("fieldNames", names).put("fieldValues", values)
				.put("geometry", geometry == null ? null : new JSONObject(geometry.toJson()));
	}

	/**
	 * Filters the layer's features by the attribute filter, then by the query mode's geometry; orders
	 * them, keeps the first of each group, pages them and gives the result fields.
	 */
	private JSONObject query(JSONObject request) throws Failure, JSONException {
		JSONObject parameters = request.getJSONObject("queryParameters");
		JSONObject layer = parameters.getJSONArray("queryParams").getJSONObject(0);
		String[] names = layer.getString("name").split("@");
		DatasetVector dataset = find(names.length > 1 ? names[1] : "", names[0]);
		QueryParameter filter = new QueryParameter();
		filter.setAttributeFilter(layer.optString("attributeFilter"));
		Recordset rs = dataset.query(filter);
		String mode = request.optString("queryMode");
		List<double[]> around = request.has("geometry") ? points(request.getJSONObject("geometry")) : null;
		double distance = request.optDouble("distance", -1);
		boolean contain = "CONTAIN".equals(request.optString("spatialQueryMode"));
		List<JSONObject> matched = new ArrayList<JSONObject>();
		double nearest = Double.MAX_VALUE;
		for (; !rs.isEOF(); rs.moveNext()) {
			JSONObject feature = feature(rs);
			List<double[]> points = feature.has("geometry") ? points(feature.getJSONObject("geometry"))
					: new ArrayList<double[]>();
			boolean keep;
			if ("SqlQuery".equals(mode)) {
				keep = true;
			} else if ("BoundsQuery".equals(mode)) {
				JSONObject lb = request.getJSONObject("bounds").getJSONObject("leftBottom");
				JSONObject rt = request.getJSONObject("bounds").getJSONObject("rightTop");
				keep = false;
				for (double[] p : points) {
					keep |= p[0] >= lb.getDouble("x") && p[0] <= rt.getDouble("x") && p[1] >= lb.getDouble("y")
							&& p[1] <= rt.getDouble("y");
				}
			} else if ("DistanceQuery".equals(mode) || "FindNearest".equals(mode)) {
				double d = Double.MAX_VALUE;
				for (double[] p : points) {
					for (double[] q : around) {
						d = Math.min(d, Math.hypot(p[0] - q[0], p[1] - q[1]));
					}
				}
				keep = distance < 0 ? "FindNearest".equals(mode) : d <= distance;
				if (keep && "FindNearest".equals(mode)) {
					keep = d < nearest;
					if (keep) {
						nearest = d;
						matched.clear();
					}
				}
			} else if ("SpatialQuery".equals(mode)) {
				int in = 0;
				for (double[] p : points) {
					in += inside(p, around) ? 1 : 0;
				}
				keep = contain ? in == points.size() : in > 0;
			} else {
				throw new Failure(400, "Unknown queryMode " + mode);
			}
			if (keep) {
				matched.add(feature);
			}
		}
		FieldInfos infos = dataset.getFieldInfos();
		Comparator<JSONObject> order = (a, b) -> 0;
		JSONArray orderBy = layer.optJSONArray("orderBy");
		for (int i = 0; orderBy != null && i < orderBy.length(); i++) {
			String[] entry = orderBy.getString(i).trim().split("\\s+");
			int column = columns(infos, new JSONArray().put(entry[0])).get(0);
			Comparator<JSONObject> by = (a, b) -> compare(value(a, column), value(b, column));
			order = order.thenComparing(entry.length > 1 && "DESC".equalsIgnoreCase(entry[1]) ? by.reversed() : by);
		}
		matched.sort(order);
		if (layer.has("groupBy")) {
			List<Integer> group = columns(infos, layer.getJSONArray("groupBy"));
			Set<List<String>> seen = new HashSet<List<String>>();
			matched.removeIf(feature -> !seen.add(group.stream().map(c -> value(feature, c)).collect(Collectors.toList())));
		}
		int start = Math.min(parameters.optInt("startRecord"), matched.size());
		int end = Math.min(matched.size(), start + parameters.optInt("expectCount", 10));
		List<Integer> columns = columns(infos, layer.optJSONArray("fields"));
		JSONArray fields = new JSONArray();
		JSONArray types = new JSONArray();
		for (int c : columns) {
			fields.put(infos.get(c).getName());
			types.put(infos.get(c).getType().toString());
		}
		for (JSONObject feature : matched.subList(start, end)) {
			JSONArray values = new JSONArray();
			for (int c : columns) {
				values.put(value(feature, c));
			}
			feature.put("fieldNames", fields).put("fieldValues", values);
		}
		JSONObject recordset = new JSONObject().put("datasetName", layer.getString("name")).put("fields", fields)
				.put("fieldTypes", types).put("fieldCaptions", fields).put("features", new JSONArray(matched.subList(start, end)));
		return new JSONObject().put("currentCount", end - start).put("totalCount", matched.size())
				.put("recordsets", new JSONArray().put(recordset));
	}

	/** @return the positions of the named fields, or of every field when names is null */
	private static List<Integer> columns(FieldInfos infos, JSONArray names) throws Failure, JSONException {
		List<Integer> columns = new ArrayList<Integer>();
		for (int i = 0; i < (names == null ? infos.getCount() : names.length()); i++) {
			columns.add(names == null ? i : infos.indexOf(names.getString(i)));
			if (columns.get(i) < 0) {
				throw new Failure(400, "No field " + names.getString(i));
			}
		}
		return columns;
	}

	private static String value(JSONObject feature, int column) {
		return feature.optJSONArray("fieldValues").optString(column);
	}

	/** Compares two field values, as numbers when both are numbers. */
	private static int compare(String a, String b) {
		try {
			return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
		} catch (NumberFormatException e) {
			return a.compareTo(b);
		}
	}

	private static List<double[]> points(JSONObject geometry) throws JSONException {
		List<double[]> points = new ArrayList<double[]>();
		JSONArray array = geometry.getJSONArray("points");
		for (int i = 0; i < array.length(); i++) {
			points.add(new double[] { array.getJSONObject(i).getDouble("x"), array.getJSONObject(i).getDouble("y") });
		}
		return points;
	}

	/** Ray casting: whether p lies inside the ring. */
	private static boolean inside(double[] p, List<double[]> ring) {
		boolean in = false;
		for (int i = 0, j = ring.size() - 1; i < ring.size(); j = i++) {
			double[] a = ring.get(i);
			double[] b = ring.get(j);
			if ((a[1] > p[1]) != (b[1] > p[1]) && p[0] < (b[0] - a[0]) * (p[1] - a[1]) / (b[1] - a[1]) + a[0]) {
				in = !in;
			}
		}
		return in;
	}
}
