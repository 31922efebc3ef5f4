/*
 * Binds a free loopback port and builds url from it, so callers must take the address from url. A
 * POST has its path and JSON body recorded before the fixed refusal goes out; unparseable JSON
 * gets 400 and other methods get 405, both with no body, and close stops the server at once.
 */
package fi.brarobex.stubs;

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
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the identity (sign-in) service: an HTTP server on loopback that answers POST
 * mobile/activate and mobile/Register under the url it is started with. It can't sign with the
 * issuer's key, so it refuses every activation and every register, in the shape of ActivateStatus
 * and RegisterStatus. It keeps the last request it read.
 */
public class IdentityService implements AutoCloseable {

    private final HttpServer server;
    private final Gson gson = new Gson();
    public final String url;

    public volatile String lastPath;
    public volatile JsonObject lastRequest;

    public IdentityService(String basePath) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(basePath + "mobile/activate", exchange -> answer(exchange, activateRefusal()));
        server.createContext(basePath + "mobile/Register", exchange -> answer(exchange, registerRefusal()));
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + basePath;
    }

    private static Map<String, Object> activateRefusal() {
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("success", false);
        status.put("token", "");
        status.put("uuidFromHost", "");
        status.put("applicationId", "");
        status.put("encryptionKey", "");
        status.put("hostName", "");
        status.put("errorCode", "RefusedOrNotFound");
        return status;
    }

    private static Map<String, Object> registerRefusal() {
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("success", false);
        status.put("failInfo", "Not registered: this service can't sign tokens.");
        return status;
    }

    private void answer(HttpExchange exchange, Map<String, Object> refusal) throws IOException {
        int code = 405;
        byte[] body = new byte[0];
        if ("POST".equals(exchange.getRequestMethod())) {
            lastPath = exchange.getRequestURI().getPath();
            try {
                lastRequest = gson.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
                code = 200;
                body = gson.toJson(refusal).getBytes(StandardCharsets.UTF_8);
            } catch (RuntimeException e) {
                code = 400;
            }
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
