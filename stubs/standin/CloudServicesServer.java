/*
 * Stand-in for the cloud web services that com.torrerio.onlineservices calls; test code, not part
 * of the library. It answers on 127.0.0.1 port 80, where stubs/with-local-hosts points the
 * services' hosts, whatever the host, at the paths the clients request:
 *   .../geocoding.json           address, city, maxResult, to: the places in the city whose
 *                                address or name holds the address (spaces aside), at most
 *                                maxResult
 *   .../geodecoding.json         location {"x","y"}: the nearest place and its distance in metres
 *   .../pathanalystresults.json  pathAnalystParameters: a route through start, pass points and
 *                                end, a leg each, with its length, turn and nearest place
 *   .../poiinfos.json            keywords, city, pageSize, pageNum, to: one page of the places in
 *                                the city whose name or address holds the keywords
 *   .../convert.json             points, from, to: each point converted
 * Places come from stubs/standin/places.tsv, in longitude and latitude. Coordinate types are
 * CoordinateType's values: 0 longitude and latitude, 1 spherical Mercator; every result comes in
 * the type "to" asks for. A request without a key answers 401, bad or missing parameters 400,
 * each with {"error":{"code":..,"errorMsg":..}}.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudServicesServer {
	private static final double EARTH_RADIUS = 6378137;
	private static HttpServer server;
	private static final List<String[]> places = new ArrayList<String[]>();

	/** Starts the server once for this process. */
	public static synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		// The places are read once; a start after stop() keeps them.
		if (places.isEmpty()) {
			for (String line : Files.readAllLines(Paths.get("stubs/standin/places.tsv"), StandardCharsets.UTF_8)) {
				if (!line.startsWith("#")) {
					places.add(line.split("\t"));
				}
			}
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", CloudServicesServer::handle);
		server.start();
	}

	/** Stops the server, as when the services are down; the next start() starts it again. */
	public static synchronized void stop() {
		server.stop(0);
		server = null;
	}

	private static void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		String answer;
		try {
			Map<String, String> params = new HashMap<String, String>();
			String query = exchange.getRequestURI().getRawQuery();
			for (String pair : query == null ? new String[0] : query.split("&")) {
				int eq = pair.indexOf('=');
				params.put(eq < 0 ? pair : pair.substring(0, eq),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
			if (params.getOrDefault("key", "").isEmpty()) {
				throw new MapDataServer.Failure(401, "An access key is required");
			}
			String path = exchange.getRequestURI().getPath();
			String name = path.substring(path.lastIndexOf('/') + 1);
			answer = "geocoding.json".equals(name) ? geocoding(params)
					: "geodecoding.json".equals(name) ? reverseGeocoding(params)
					: "pathanalystresults.json".equals(name) ? route(params)
					: "poiinfos.json".equals(name) ? poiSearch(params)
					: "convert.json".equals(name) ? convert(params) : null;
			if (answer == null) {
				throw new MapDataServer.Failure(404, "No service at " + path);
			}
		} catch (MapDataServer.Failure e) {
			status = e.status;
			answer = MapDataServer.error(e.status, e.getMessage());
		} catch (JSONException | RuntimeException e) {
			status = 400;
			answer = MapDataServer.error(400, "Bad parameter: " + e.getMessage());
		}
		MapDataServer.respond(exchange, status, answer);
	}

	private static String required(Map<String, String> params, String name) throws MapDataServer.Failure {
		String value = params.get(name);
		if (value == null || value.isEmpty()) {
			throw new MapDataServer.Failure(400, "Parameter " + name + " is missing");
		}
		return value;
	}

	private static int coordinateType(String value) throws MapDataServer.Failure {
		if (!"0".equals(value) && !"1".equals(value)) {
			throw new MapDataServer.Failure(400, "Unknown coordinate type " + value);
		}
		return Integer.parseInt(value);
	}

	private static double[] convert(double[] p, int from, int to) {
		if (from == to) {
			return p;
		}
		return from == 0
				? new double[] { EARTH_RADIUS * Math.toRadians(p[0]),
						EARTH_RADIUS * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(p[1]) / 2)) }
				: new double[] { Math.toDegrees(p[0] / EARTH_RADIUS),
						Math.toDegrees(2 * Math.atan(Math.exp(p[1] / EARTH_RADIUS)) - Math.PI / 2) };
	}

	private static double[] point(JSONObject json) throws JSONException {
		return new double[] { json.getDouble("x"), json.getDouble("y") };
	}

	private static JSONObject json(double[] p, int to) throws JSONException {
		double[] q = convert(p, 0, to);
		return new JSONObject().put("x", q[0]).put("y", q[1]);
	}

	private static double[] location(String[] place) {
		return new double[] { Double.parseDouble(place[9]), Double.parseDouble(place[10]) };
	}

	/** Great-circle distance in metres between two longitude and latitude points. */
	private static double metres(double[] a, double[] b) {
		double h = Math.pow(Math.sin(Math.toRadians(b[1] - a[1]) / 2), 2) + Math.cos(Math.toRadians(a[1]))
				* Math.cos(Math.toRadians(b[1])) * Math.pow(Math.sin(Math.toRadians(b[0] - a[0]) / 2), 2);
		return 2 * EARTH_RADIUS * Math.asin(Math.sqrt(h));
	}

	private static String[] nearest(double[] p) {
		String[] best = places.get(0);
		for (String[] place : places) {
			best = metres(p, location(place)) < metres(p, location(best)) ? place : best;
		}
		return best;
	}

	private static String address(String[] place) {
		return place[1] + (place[2].equals(place[1]) ? "" : place[2]) + place[4] + place[6] + place[7];
	}

	/** The places in the city whose name or address holds text. */
	private static List<String[]> search(String city, String text) {
		List<String[]> found = new ArrayList<String[]>();
		for (String[] place : places) {
			if ((place[2].contains(city) || city.contains(place[2])) && (place[0] + address(place)).contains(text)) {
				found.add(place);
			}
		}
		return found;
	}

	/** The share, in percent, of the place's name and address that text covers. */
	private static int score(String[] place, String text) {
		return Math.round(100f * text.length() / (place[0] + address(place)).length());
	}

	private static JSONObject geocodingData(String[] place, double distance, int confidence, int to)
			throws JSONException {
		JSONObject streetNumber = new JSONObject().put("street", place[6]).put("number", place[7])
				.put("distance", String.valueOf(Math.round(distance)));
		JSONObject address = new JSONObject().put("province", place[1]).put("city", place[2])
				.put("cityCode", place[3]).put("county", place[4]).put("countyCode", place[5])
				.put("streetNumber", streetNumber);
		return new JSONObject().put("name", place[0]).put("formatedAddress", address(place)).put("address", address)
				.put("location", json(location(place), to)).put("confidence", confidence);
	}

	private static String geocoding(Map<String, String> params) throws MapDataServer.Failure, JSONException {
		String text = required(params, "address").replace(" ", "");
		int max = Integer.parseInt(required(params, "maxResult"));
		int to = coordinateType(params.get("to"));
		JSONArray matches = new JSONArray();
		for (String[] place : search(required(params, "city"), text)) {
			if (matches.length() < max) {
				matches.put(geocodingData(place, 0, score(place, text), to));
			}
		}
		return matches.toString();
	}

	private static String reverseGeocoding(Map<String, String> params) throws MapDataServer.Failure, JSONException {
		double[] p = point(new JSONObject(required(params, "location")));
		String[] place = nearest(p);
		return geocodingData(place, metres(p, location(place)), 100, 0).toString();
	}

	private static String route(Map<String, String> params) throws MapDataServer.Failure, JSONException {
		JSONObject request = new JSONArray(required(params, "pathAnalystParameters")).getJSONObject(0);
		String routeType = request.getString("routeType");
		double speed = "MINLENGTH".equals(routeType) ? 30 : "NOHIGHWAY".equals(routeType) ? 40
				: "RECOMMEND".equals(routeType) ? 50 : 0;
		if (speed == 0) {
			throw new MapDataServer.Failure(400, "Unknown routeType " + routeType);
		}
		int to = coordinateType(request.optString("to"));
		List<double[]> stops = new ArrayList<double[]>();
		stops.add(point(request.getJSONObject("startPoint")));
		JSONArray passPoints = request.optJSONArray("passPoints");
		for (int i = 0; passPoints != null && i < passPoints.length(); i++) {
			stops.add(point(passPoints.getJSONObject(i)));
		}
		stops.add(point(request.getJSONObject("endPoint")));
		JSONArray pathPoints = new JSONArray();
		JSONArray pathInfos = new JSONArray();
		double length = 0;
		for (int i = 0; i < stops.size(); i++) {
			pathPoints.put(json(stops.get(i), to));
			if (i + 1 < stops.size()) {
				double leg = metres(stops.get(i), stops.get(i + 1));
				length += leg;
				pathInfos.put(new JSONObject().put("junction", json(stops.get(i), to)).put("length", leg)
						.put("dirToSwerve", i == 0 ? 0 : turn(stops.get(i - 1), stops.get(i), stops.get(i + 1)))
						.put("routeName", nearest(stops.get(i + 1))[0]));
			}
		}
		return new JSONArray().put(new JSONObject().put("pathPoints", pathPoints).put("pathInfos", pathInfos)
				.put("pathLength", String.valueOf(Math.round(length)))
				.put("pathTime", String.valueOf(Math.round(length / (speed / 3.6))))).toString();
	}

	/** The turn at b from a to c: 0 straight on (within 20 degrees), 1 left, 2 right. */
	private static int turn(double[] a, double[] b, double[] c) {
		double angle = Math.toDegrees(Math.atan2(c[1] - b[1], c[0] - b[0]) - Math.atan2(b[1] - a[1], b[0] - a[0]));
		angle = (angle + 540) % 360 - 180;
		return Math.abs(angle) < 20 ? 0 : angle > 0 ? 1 : 2;
	}

	private static String poiSearch(Map<String, String> params) throws MapDataServer.Failure, JSONException {
		String keywords = required(params, "keywords");
		int size = Integer.parseInt(required(params, "pageSize"));
		int page = Integer.parseInt(required(params, "pageNum"));
		int to = coordinateType(params.get("to"));
		if (size <= 0 || page < 0) {
			throw new MapDataServer.Failure(400, "Bad page " + page + " of size " + size);
		}
		List<String[]> found = search(required(params, "city"), keywords);
		JSONArray infos = new JSONArray();
		for (int i = page * size; i < found.size() && i < (page + 1) * size; i++) {
			String[] place = found.get(i);
			infos.put(new JSONObject().put("name", place[0]).put("address", address(place)).put("telephone", place[8])
					.put("score", String.valueOf(score(place, keywords))).put("location", json(location(place), to)));
		}
		return new JSONObject().put("totalHits", found.size()).put("poiInfos", infos).toString();
	}

	private static String convert(Map<String, String> params) throws MapDataServer.Failure, JSONException {
		JSONArray points = new JSONArray(required(params, "points"));
		int from = coordinateType(params.get("from"));
		int to = coordinateType(params.get("to"));
		JSONArray result = new JSONArray();
		for (int i = 0; i < points.length(); i++) {
			double[] p = convert(point(points.getJSONObject(i)), from, to);
			result.put(new JSONObject().put("x", p[0]).put("y", p[1]));
		}
		return result.toString();
	}
}
