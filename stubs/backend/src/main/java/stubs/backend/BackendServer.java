/*
 * Stand-in for the app's own backend server (every HottelServerApi address), which can't be had here:
 * a small HTTP server on the JDK's com.sun.net.httpserver that answers each endpoint the app calls,
 * with the JSON names of the app's models, from Backend's data and rules. Started by main (port as the
 * first argument or -Dport, default 18080) or in-process by the tests.
 */
package stubs.backend;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BackendServer {

    private final Gson gson = new Gson();
    private final Backend backend = new Backend();
    private final HttpServer http;

    /** Listens on the loopback address; port 0 takes a free one. */
    public BackendServer(int port) throws IOException {
        this(port, null);
    }

    /** Asks the key server for the room key of each rocket booking paid for. */
    public BackendServer(int port, KeyServer keyServer) throws IOException {
        backend.keyServer = keyServer;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** The address the app's server_base_url setting points at. */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /** The payment gateway's answer for a booking; the gateway stand-in answers unpaid unless a run or test says so. */
    public void setPaid(String pkey, boolean paid) {
        backend.setPaid(pkey, paid);
    }

    /** Dates a user's sign-up (yyyy-MM-dd) to another day, as an account made then; only a run or test calls this. */
    public void setCreated(String userKey, String day) {
        backend.user(userKey).time_created = day;
    }

    /** The beacon calls the app made, each as its body (user_key, hotel_id, beacon_loc). */
    public List<Map<String, Object>> beaconCalls() {
        return backend.beaconCalls();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("port", 18080);
        System.out.println("backend replacement at " + new BackendServer(port).baseUrl());
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object answer;
        try {
            answer = route(exchange);
        } catch (Backend.Failure f) {
            status = f.status;
            answer = Backend.apiResponse(f.status, f.getMessage());
        } catch (RuntimeException e) {
            status = 400;
            answer = Backend.apiResponse(400, String.valueOf(e));
        }
        if (answer instanceof Map && ((Map<?, ?>) answer).get("code") instanceof Integer) {
            status = (Integer) ((Map<?, ?>) answer).get("code");
        }
        byte[] bytes = (answer instanceof String ? (String) answer : gson.toJson(answer)).getBytes(StandardCharsets.UTF_8);
        boolean page = answer instanceof String && ((String) answer).startsWith("<html>");
        exchange.getResponseHeaders().set("Content-Type", (page ? "text/html" : "application/json") + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** One path per HottelServerApi getter (the paths are this stand-in's and HottelServerApi's own choice). */
    private Object route(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        boolean form = type != null && type.startsWith("application/x-www-form-urlencoded");
        Map<String, List<String>> params = params(exchange.getRequestURI().getRawQuery());
        if (form) params.putAll(params(body));
        JsonObject json = form || body.isEmpty() ? new JsonObject() : gson.fromJson(body, JsonObject.class);
        switch (exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()) {
            case "POST /user/login": return backend.login(json);
            case "POST /user/invite": return backend.invite(json);
            case "POST /user/info": return backend.userInformation(first(params, "user_key"));
            case "POST /hotel/list": return backend.hotelList(json);
            case "GET /hotel/search": return backend.tagged(targets(params), Backend.date(first(params, "datenum")));
            case "POST /hotel/keyword": return backend.keywordHotels(json);
            case "GET /hotel/detail": return backend.hotelDetail(first(params, "hotel_id"), Backend.date(first(params, "datenum")));
            case "POST /payment/gateway": return backend.gateway(first(params, "pkey"), first(params, "type"), first(params, "used_coin"));
            case "GET /search/keyword": return backend.searchIndex();
            case "GET /search/place": return backend.placeKeywords();
            case "POST /coin/promotion": return backend.redeem(json);
            case "POST /coin/history": return backend.coinHistory(json);
            case "GET /coin/products": return backend.coinProducts();
            case "GET /card": return backend.cards(first(params, "user_key"));
            case "POST /card": return backend.registerCard(json);
            case "POST /payment/check": return backend.paymentCheck(json);
            case "POST /reservation/list": return backend.reservations(json);
            case "DELETE /reservation": return backend.deleteReservation(first(params, "user_key"), first(params, "pkey"));
            case "POST /review": return backend.review(json);
            case "POST /key/status": return backend.keyStatus(json);
            case "POST /seos/invitation": return backend.invitation(json);
            case "POST /beacon/call": return backend.beaconCall(json);
            case "POST /concierge": return backend.concierge(json);
            case "GET /route/car": return backend.carRoute(first(params, "start"), first(params, "goal"));
            default: throw new Backend.Failure(404, "no endpoint " + exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
        }
    }

    /** Every target_loc value, whether sent as target_loc[] or target_loc[n]. */
    private static List<String> targets(Map<String, List<String>> params) {
        List<String> targets = new ArrayList<>();
        params.forEach((name, values) -> {
            if (name.startsWith("target_loc[")) targets.addAll(values);
        });
        return targets;
    }

    private static Map<String, List<String>> params(String encoded) {
        Map<String, List<String>> params = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) return params;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            params.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }
        return params;
    }

    private static String first(Map<String, List<String>> params, String name) {
        List<String> values = params.get(name);
        return values == null ? null : values.get(0);
    }
}
