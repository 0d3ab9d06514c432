/*
 * Stand-in for the beacon log host (the beacon service's log server behind RequestSender), which can't be had
 * here: a small HTTP server on the JDK's com.sun.net.httpserver. It takes the log RequestSender posts (header
 * "version: v2", form field "t": the log the RINative stand-in writes as JSON) and answers {"result": ...} from its
 * own venues (beacons.json): a venue's beacon found (log type 4) → the uuid/major/minor of the venue's info regions;
 * an info region found (5) → its info (info_id, region_id and the hotel with the beacon's place), 404 for a region
 * it doesn't know; any other log → an empty result. Started by main (port as the first argument, default 18095, the
 * app's beaconlog.url setting) or in-process by the tests.
 */
package stubs.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class BeaconLogServer {

    private final Gson gson = new Gson();
    private final JsonArray venues = gson.fromJson(new InputStreamReader(BeaconLogServer.class.getResourceAsStream("beacons.json"),
            StandardCharsets.UTF_8), JsonObject.class).getAsJsonArray("venues");
    private final HttpServer http;

    /** Listens on the loopback address; port 0 takes a free one. */
    public BeaconLogServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/v2/q", this::handle);
        http.start();
    }

    /** The address the app's beaconlog.url setting points at. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/v2/q";
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        System.out.println("beacon log host at " + new BeaconLogServer(args.length > 0 ? Integer.parseInt(args[0]) : 18095).url());
    }

    private void handle(HttpExchange exchange) throws IOException {
        JsonObject log = null;
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            if (pair.startsWith("t=")) log = gson.fromJson(URLDecoder.decode(pair.substring(2), StandardCharsets.UTF_8), JsonObject.class);
        }
        int status = 200;
        String result = "{}";
        if (log == null || !"v2".equals(exchange.getRequestHeaders().getFirst("version"))) {
            status = 400;
        } else if (log.get("type").getAsInt() == 4) {
            result = regions(gson.fromJson(log.get("log").getAsString(), JsonObject.class)).toString();
        } else if (log.get("type").getAsInt() == 5) {
            JsonObject info = info(gson.fromJson(log.get("log").getAsString(), JsonObject.class));
            if (info == null) status = 404;
            else result = info.toString();
        }
        byte[] bytes = (status == 200 ? gson.toJson(Map.of("result", result)) : "{}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static boolean same(JsonObject a, JsonObject b, String name) {
        return a.has(name) && b.has(name) && a.get(name).getAsInt() == b.get(name).getAsInt();
    }

    /** The venue a beacon or region belongs to (same uuid and major), or null. */
    private JsonObject venue(JsonObject beacon) {
        for (JsonElement element : venues) {
            JsonObject venue = element.getAsJsonObject();
            if (venue.get("uuid").getAsString().equalsIgnoreCase(beacon.get("uuid").getAsString()) && same(venue, beacon, "major")) return venue;
        }
        return null;
    }

    /** The uuid, major and minor of each info region of the beacon's venue; none for a beacon of no venue. */
    private JsonArray regions(JsonObject beacon) {
        JsonArray regions = new JsonArray();
        JsonObject venue = venue(beacon);
        for (JsonElement place : venue == null ? new JsonArray() : venue.getAsJsonArray("regions")) {
            JsonObject region = new JsonObject();
            region.add("uuid", venue.get("uuid"));
            region.add("major", venue.get("major"));
            region.add("minor", place.getAsJsonObject().get("minor"));
            regions.add(region);
        }
        return regions;
    }

    /** The info of one info region: its ids, its venue's hotel and its place; null for a region it doesn't know. */
    private JsonObject info(JsonObject region) {
        JsonObject venue = venue(region);
        for (JsonElement element : venue == null ? new JsonArray() : venue.getAsJsonArray("regions")) {
            JsonObject place = element.getAsJsonObject();
            if (!same(place, region, "minor")) continue;
            JsonObject info = new JsonObject();
            info.add("hotel_id", venue.get("hotel_id"));
            info.add("hotel_name", venue.get("hotel_name"));
            info.add("beacon_loc", place.get("beacon_loc"));
            info.add("desc", place.get("desc"));
            JsonObject reply = new JsonObject();
            reply.add("info_id", place.get("info_id"));
            reply.add("region_id", place.get("region_id"));
            reply.add("info", info);
            return reply;
        }
        return null;
    }
}
