// Stand-in for the Claude Messages API (POST /v1/messages): answers each conversation with a plain, predictable reply.
package standin.servers;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * {@code POST /v1/messages} with {@code x-api-key} and a body {@code {"model", "max_tokens",
 * "system"?, "messages": [{"role", "content"}]}} answers {@code {"type": "message", "role":
 * "assistant", "content": [{"type": "text", "text"}]}}; the text repeats the last user message and
 * counts the user turns. No key: 401 with {@code {"type": "error", "error": {"message"}}}.
 */
public final class ClaudeApi {
    private static final Gson GSON = new Gson();

    void handle(HttpExchange ex) throws IOException {
        if (!ex.getRequestMethod().equals("POST")) { error(ex, 405, "invalid_request_error", "use POST"); return; }
        String key = ex.getRequestHeaders().getFirst("x-api-key");
        if (key == null || key.isBlank()) { error(ex, 401, "authentication_error", "invalid x-api-key"); return; }
        JsonObject in;
        try { in = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject(); }
        catch (RuntimeException e) { error(ex, 400, "invalid_request_error", "body is not JSON"); return; }
        if (!in.has("messages") || in.getAsJsonArray("messages").isEmpty()) { error(ex, 400, "invalid_request_error", "messages: empty"); return; }
        String last = ""; int turns = 0;
        for (JsonElement e : in.getAsJsonArray("messages")) {
            JsonObject m = e.getAsJsonObject();
            if (m.get("role").getAsString().equals("user")) { turns++; last = m.get("content").getAsString(); }
        }
        String text = "You said: " + last + " (turn " + turns + ")"
                + (in.has("system") ? "\nSystem: " + in.get("system").getAsString() : "");
        JsonObject block = new JsonObject();
        block.addProperty("type", "text"); block.addProperty("text", text);
        JsonArray content = new JsonArray(); content.add(block);
        JsonObject out = new JsonObject();
        out.addProperty("id", "msg_standin_" + turns); out.addProperty("type", "message"); out.addProperty("role", "assistant");
        out.addProperty("model", in.has("model") ? in.get("model").getAsString() : "");
        out.add("content", content); out.addProperty("stop_reason", "end_turn");
        send(ex, 200, out);
    }

    private static void error(HttpExchange ex, int status, String type, String msg) throws IOException {
        JsonObject err = new JsonObject(); err.addProperty("type", type); err.addProperty("message", msg);
        JsonObject o = new JsonObject(); o.addProperty("type", "error"); o.add("error", err);
        send(ex, status, o);
    }

    private static void send(HttpExchange ex, int status, JsonObject o) throws IOException {
        byte[] bytes = GSON.toJson(o).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }
}
