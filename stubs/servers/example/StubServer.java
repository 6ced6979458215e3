package example;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Part of the server stand-ins in stubs/ (ShopServer, TopUpServer), which replace servers that
 * can't be had here: serves each path from the posted form, answering JSON, and 400 with
 * {"error_description": why} where a handler throws Refused.
 */
abstract class StubServer {

    interface Endpoint {
        JSONObject answer(Map<String, String> form, HttpExchange exchange) throws Exception;
    }

    static class Refused extends Exception {
        final int status;

        Refused(int status, String why) {
            super(why);
            this.status = status;
        }
    }

    static void serve(HttpServer server, String path, Endpoint endpoint) {
        server.createContext(path, exchange -> {
            int status = 200;
            String body;
            try {
                body = endpoint.answer(form(exchange), exchange).toString();
            } catch (Exception e) {
                status = e instanceof Refused ? ((Refused) e).status : 500;
                body = "{\"error_description\":" + JSONObject.quote(e.getMessage()) + "}";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    static String required(Map<String, String> form, String name) throws Refused {
        String value = form.get(name);
        if (value == null || value.trim().isEmpty()) {
            throw new Refused(400, "Missing " + name);
        }
        return value;
    }
}
