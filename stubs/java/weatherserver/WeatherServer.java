package weatherserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * A small working replacement for the weather API, which can't be had here. It serves
 * {@code GET <path>?uid=1,<lat>,<lon>} on 127.0.0.1 from a JSON data file of storm events at
 * positions, and answers what WeatherResponse maps: the storm reports and CIMMS cells near the
 * point, each with its distance in whole miles, its direction from the point and the degree range
 * around that bearing, and the warnings whose area holds the point.
 *
 * <p>Data file: {@code {"storm_reports": [{"event", "size", "remarks", "lat", "lon"}],
 * "cimms": [{"id", "lat", "lon", "ProbHail", "ProbTor", "ProbWind", "mesh", "description"}],
 * "warnings": [{"type", "description", "area": [[lat, lon], ...]}]}}.
 *
 * <p>Run alone: {@code java weatherserver.WeatherServer <port> <data file>}.
 */
public class WeatherServer {

    /** Reports and cells farther than this from the point are left out. */
    static final double NEAR_MILES = 50;
    private static final double EARTH_RADIUS_MILES = 3958.8;
    private static final String[] DIRECTIONS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};

    private final JsonObject mData;
    private final HttpServer mServer;

    public WeatherServer(int port, Path dataFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            mData = new Gson().fromJson(reader, JsonObject.class);
        }
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        WeatherServer server = new WeatherServer(Integer.parseInt(args[0]), Paths.get(args[1]));
        server.start();
        System.out.println("Weather replacement on http://127.0.0.1:" + args[0] + "/");
    }

    public void start() {
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            double[] point = parseUid(exchange.getRequestURI());
            body = answer(point[0], point[1]).toString();
        } catch (IllegalArgumentException e) {
            status = 400;
            body = "{\"error\":\"" + e.getMessage() + "\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** uid is "1,lat,lon"; anything else is refused. */
    static double[] parseUid(URI uri) {
        String query = uri.getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith("uid=")) {
                    String[] parts = URLDecoder.decode(pair.substring(4), StandardCharsets.UTF_8).split(",");
                    if (parts.length == 3 && parts[0].equals("1")) {
                        try {
                            double lat = Double.parseDouble(parts[1]);
                            double lon = Double.parseDouble(parts[2]);
                            if (Math.abs(lat) <= 90 && Math.abs(lon) <= 180) {
                                return new double[]{lat, lon};
                            }
                        } catch (NumberFormatException ignored) {
                            // refused below
                        }
                    }
                }
            }
        }
        throw new IllegalArgumentException("uid must be 1,<lat>,<lon>");
    }

    JsonObject answer(double lat, double lon) {
        JsonObject response = new JsonObject();
        response.add("storm_report", near(mData.getAsJsonArray("storm_reports"), lat, lon));
        response.add("cimms", near(mData.getAsJsonArray("cimms"), lat, lon));
        JsonArray warnings = new JsonArray();
        for (JsonElement element : mData.getAsJsonArray("warnings")) {
            JsonObject warning = element.getAsJsonObject();
            if (contains(warning.getAsJsonArray("area"), lat, lon)) {
                JsonObject entry = new JsonObject();
                entry.add("type", warning.get("type"));
                entry.add("description", warning.get("description"));
                warnings.add(entry);
            }
        }
        response.add("warning", warnings);
        return response;
    }

    /** The events within NEAR_MILES, without their position, with distance, direction and range. */
    private static JsonArray near(JsonArray events, double lat, double lon) {
        JsonArray result = new JsonArray();
        for (JsonElement element : events) {
            JsonObject event = element.getAsJsonObject().deepCopy();
            double eventLat = event.remove("lat").getAsDouble();
            double eventLon = event.remove("lon").getAsDouble();
            double miles = distanceMiles(lat, lon, eventLat, eventLon);
            if (miles <= NEAR_MILES) {
                int bearing = (int) Math.round(bearing(lat, lon, eventLat, eventLon)) % 360;
                event.addProperty("distance", Math.round(miles));
                event.addProperty("direction", DIRECTIONS[((bearing + 22) % 360) / 45]);
                event.addProperty("range", ((bearing + 338) % 360) + "-" + ((bearing + 22) % 360));
                result.add(event);
            }
        }
        return result;
    }

    static double distanceMiles(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * EARTH_RADIUS_MILES * Math.asin(Math.sqrt(a));
    }

    /** Initial bearing from the first point to the second, 0 to 360 degrees clockwise from north. */
    static double bearing(double lat1, double lon1, double lat2, double lon2) {
        double phi1 = Math.toRadians(lat1);
        double phi2 = Math.toRadians(lat2);
        double dLon = Math.toRadians(lon2 - lon1);
        double y = Math.sin(dLon) * Math.cos(phi2);
        double x = Math.cos(phi1) * Math.sin(phi2) - Math.sin(phi1) * Math.cos(phi2) * Math.cos(dLon);
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    /** Ray casting over the polygon's [lat, lon] corners. */
    private static boolean contains(JsonArray area, double lat, double lon) {
        boolean inside = false;
        for (int i = 0, j = area.size() - 1; i < area.size(); j = i++) {
            double latI = area.get(i).getAsJsonArray().get(0).getAsDouble();
            double lonI = area.get(i).getAsJsonArray().get(1).getAsDouble();
            double latJ = area.get(j).getAsJsonArray().get(0).getAsDouble();
            double lonJ = area.get(j).getAsJsonArray().get(1).getAsDouble();
            if ((lonI > lon) != (lonJ > lon)
                    && lat < (latJ - latI) * (lon - lonI) / (lonJ - lonI) + latI) {
                inside = !inside;
            }
        }
        return inside;
    }
}
