/*
 * Stand-in for the key library's statistics server (the host of DeviceEligibility and the statistics
 * event names), which can't be had here: a small HTTP server on the JDK's com.sun.net.httpserver that
 * answers GET {base}{manufacturer}/{model}/{release}/{sdk version}/ with what devices.json holds for
 * that manufacturer and model (how well it opens doors over NFC and each BLE opening type, and the
 * RSSI compensation), and with {} for a device it has no figures for.
 */
package stubs.examples;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class StatisticsServer {

    private final JsonObject devices = new Gson().fromJson(new InputStreamReader(
            StatisticsServer.class.getResourceAsStream("devices.json"), StandardCharsets.UTF_8), JsonObject.class);
    private final HttpServer http;

    /** Listens on the loopback address at the port of the library's statistics.properties setting. */
    public StatisticsServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/mobile-statistics/", this::handle);
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        String device = path.length > 3 ? path[2] + "/" + path[3] : "";
        byte[] body = (devices.has(device) ? devices.get(device).toString() : "{}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
