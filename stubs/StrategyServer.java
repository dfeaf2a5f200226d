/*
 * Stand-in for the strategy server, an ad service that is not rebuilt here. It is the JDK's HTTP server on
 * 127.0.0.1 and a free port, and answers each request with the entry of stubs/strategies.json that the
 * request's placement id names; an unknown placement gets the error that an app sees when it set no strategy.
 */
package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sigmob.windad.WindAdError;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class StrategyServer {

    private final HttpServer server;

    public StrategyServer() throws IOException {
        final JsonObject answers;
        try (Reader reader = new FileReader("stubs/strategies.json")) {
            answers = JsonParser.parseReader(reader).getAsJsonObject();
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/strategy", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String placementId = "";
                for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                    if (pair.startsWith("placement_id=")) {
                        placementId = URLDecoder.decode(pair.substring("placement_id=".length()), "UTF-8");
                    }
                }
                JsonElement answer = answers.get(placementId);
                if (answer == null) {
                    JsonObject error = new JsonObject();
                    error.addProperty("code", WindAdError.ERROR_REQUEST_APP_NOT_SET_STRATEGY.getErrorCode());
                    error.addProperty("message", "no strategy for placement " + placementId);
                    answer = error;
                }
                byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/strategy";
    }

    public void stop() {
        server.stop(0);
    }
}
