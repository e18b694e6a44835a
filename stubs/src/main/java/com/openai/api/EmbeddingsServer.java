package com.openai.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the OpenAI embeddings API (POST /v1/embeddings), which can't be had here; 063_openai's OpenAIUtil is
 * pointed at it by the server setting openai_embeddings_url. It answers what that caller sends: a JSON object whose
 * one member names the model and holds the text, with the API key in the Authorization header. The embedding is
 * computed from the text: each word (lower case) is hashed to one of 64 dimensions with a sign, and the vector is
 * scaled to length 1, so texts sharing words get nearby vectors. A request without a key is refused (401), one
 * that is not such an object is a bad request (400).
 * Start: {@code java -cp target/classes:... com.openai.api.EmbeddingsServer <port>}.
 */
public final class EmbeddingsServer {

    public static final String PATH = "/v1/embeddings";
    public static final int DIMENSIONS = 64;

    private EmbeddingsServer() {}

    /** Starts the service on the port of localhost (0: a free one) and gives it; stop it with stop(0). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(PATH, EmbeddingsServer::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("embeddings at http://127.0.0.1:" + server.getAddress().getPort() + PATH);
    }

    /** The embedding of the text: hashed word counts, scaled to length 1 (all zero for a text without words). */
    public static float[] embedding(String text) {
        double[] sums = new double[DIMENSIONS];
        int words = 0;
        for (String word : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (word.isEmpty()) continue;
            int hash = word.hashCode();
            sums[Math.floorMod(hash, DIMENSIONS)] += (hash & 0x40000000) == 0 ? 1 : -1;
            words++;
        }
        double length = 0;
        for (double s : sums) length += s * s;
        length = Math.sqrt(length);
        float[] vector = new float[DIMENSIONS];
        for (int i = 0; i < DIMENSIONS && length > 0; i++) vector[i] = (float) (sums[i] / length);
        return vector;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!"POST".equals(exchange.getRequestMethod())) {
                answer(exchange, 405, error("Use POST."));
                return;
            }
            String key = exchange.getRequestHeaders().getFirst("Authorization");
            if (key == null || key.isBlank()) {
                answer(exchange, 401, error("No API key was given."));
                return;
            }
            JsonObject request;
            try {
                request = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (RuntimeException e) {
                answer(exchange, 400, error("The body is not a JSON object."));
                return;
            }
            if (request.size() != 1 || !request.entrySet().iterator().next().getValue().isJsonPrimitive()) {
                answer(exchange, 400, error("The body must name the model and hold the text."));
                return;
            }
            Map.Entry<String, com.google.gson.JsonElement> member = request.entrySet().iterator().next();
            String text = member.getValue().getAsString();
            JsonArray vector = new JsonArray();
            for (float f : embedding(text)) vector.add(f);
            JsonObject item = new JsonObject();
            item.addProperty("object", "embedding");
            item.addProperty("index", 0);
            item.add("embedding", vector);
            JsonArray data = new JsonArray();
            data.add(item);
            int tokens = text.isBlank() ? 0 : text.trim().split("\\s+").length;
            JsonObject usage = new JsonObject();
            usage.addProperty("prompt_tokens", tokens);
            usage.addProperty("total_tokens", tokens);
            JsonObject response = new JsonObject();
            response.addProperty("object", "list");
            response.add("data", data);
            response.addProperty("model", member.getKey());
            response.add("usage", usage);
            answer(exchange, 200, response);
        }
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        JsonObject body = new JsonObject();
        body.add("error", error);
        return body;
    }

    private static void answer(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
