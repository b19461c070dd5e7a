// Stand-in for the two web hosts the app calls, which can't be reached here: the ad host
// banners.example (banner.txt and the banner image, served from the files in stubs/banners) and
// Google's Distance Matrix service (the great-circle distance from the origin to each
// destination, in the service's JSON shape). One HTTP server on this machine, at the port of the
// JVM's http.proxyPort setting; the app reaches it as its http proxy, and it routes by the
// request's Host.
package com.fennonia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class StandInWebServer {

    private static final String AD_HOST = "banners.example";
    private static final String MAPS_HOST = "maps.googleapis.com";
    private static final String DISTANCE_MATRIX_PATH = "/maps/api/distancematrix/json";
    private static final File BANNER_DIR = new File("stubs/banners");
    private static final double EARTH_RADIUS_M = 6371000;

    /** Set once the server runs; a system property, so that each test sandbox's copy sees it. */
    private static final String STARTED = "stand-in.web.server.started";

    private StandInWebServer() {
    }

    /** Starts the server once a JVM, on the loopback address at the http.proxyPort setting. */
    public static void start() throws IOException {
        synchronized (System.class) {
            if (Boolean.getBoolean(STARTED)) {
                return;
            }
            int port = Integer.parseInt(System.getProperty("http.proxyPort"));
            HttpServer server = HttpServer.create(
                    new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    try {
                        route(exchange);
                    } finally {
                        exchange.close();
                    }
                }
            });
            server.start();
            System.setProperty(STARTED, "true");
        }
    }

    private static void route(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        File file = new File(BANNER_DIR, path);
        if (host.equals(AD_HOST) && file.isFile()) {
            send(exchange, 200, Files.probeContentType(file.toPath()),
                    Files.readAllBytes(file.toPath()));
        } else if (host.equals(MAPS_HOST) && path.equals(DISTANCE_MATRIX_PATH)) {
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            send(exchange, 200, "application/json", distanceMatrix(query.get("origins"),
                    query.get("destinations")).getBytes("UTF-8"));
        } else {
            send(exchange, 404, "text/plain", "Not found".getBytes("UTF-8"));
        }
    }

    /** The service's answer: one row, one element a destination, NOT_FOUND where unreadable. */
    static String distanceMatrix(String origins, String destinations) {
        double[] origin = parseLatLng(origins);
        if (origin == null || destinations == null || destinations.isEmpty()) {
            return "{\"rows\":[],\"status\":\"INVALID_REQUEST\"}";
        }
        StringBuilder json = new StringBuilder("{\"rows\":[{\"elements\":[");
        String[] places = destinations.split("\\|", -1);
        for (int i = 0; i < places.length; i++) {
            double[] destination = parseLatLng(places[i]);
            json.append(i == 0 ? "" : ",");
            if (destination == null) {
                json.append("{\"status\":\"NOT_FOUND\"}");
            } else {
                long metres = Math.round(greatCircleMetres(origin, destination));
                json.append(String.format(Locale.US,
                        "{\"distance\":{\"text\":\"%.1f km\",\"value\":%d},\"status\":\"OK\"}",
                        metres / 1000.0, metres));
            }
        }
        return json.append("]}],\"status\":\"OK\"}").toString();
    }

    private static double greatCircleMetres(double[] from, double[] to) {
        double lat1 = Math.toRadians(from[0]);
        double lat2 = Math.toRadians(to[0]);
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(to[1] - from[1]);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.sqrt(a));
    }

    private static double[] parseLatLng(String text) {
        String[] parts = text == null ? new String[0] : text.trim().split(",");
        try {
            if (parts.length == 2) {
                return new double[] { Double.parseDouble(parts[0]), Double.parseDouble(parts[1]) };
            }
        } catch (NumberFormatException e) {
            // Falls through: not a "lat,lng" pair.
        }
        return null;
    }

    private static Map<String, String> parseQuery(String rawQuery)
            throws UnsupportedEncodingException {
        Map<String, String> query = new HashMap<String, String>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type",
                type == null ? "application/octet-stream" : type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream os = exchange.getResponseBody();
        os.write(body);
        os.close();
    }
}
