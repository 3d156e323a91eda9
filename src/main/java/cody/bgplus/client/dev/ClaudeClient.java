/*
 * Holds one running chat and posts it to a Messages-style HTTP API. ask checks the configured key,
 * the URL and the online guard, then appends the user turn and copies the whole history and the
 * system prompt into a request body under the class lock, and posts it asynchronously. A text
 * reply is appended as an assistant turn; any failure removes the user turn again through forget,
 * so the history keeps alternating. reset and setSystem change the same shared state between
 * calls.
 */
package cody.bgplus.client.dev;

import cody.bgplus.client.NetGuard;
import cody.bgplus.client.config.ModConfig;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * The dev-tools Claude chat: keeps one conversation and posts it, with the optional system prompt,
 * to the Messages endpoint named by {@link ModConfig#devClaudeApiUrl} using
 * {@link ModConfig#devClaudeApiKey} and {@link ModConfig#devClaudeModel}. The key goes nowhere
 * else; with no URL or no key nothing is sent. Replies (or the reason there is none) arrive on the
 * callback, off the client thread.
 */
@Environment(EnvType.CLIENT)
public final class ClaudeClient {
    private ClaudeClient() {}

    /**
     * One shared client with a 10 s connect timeout; each request sets its own 60 s overall
     * timeout.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    /** The conversation so far: user and assistant turns, alternating. */
    private static final List<JsonObject> history = new ArrayList<>();
    /**
     * Empty means the request carries no system field.
     */
    private static String system = "";

    public static synchronized void reset() { history.clear(); }

    public static synchronized void setSystem(String text) { system = text == null ? "" : text.trim(); }

    public static void ask(String prompt, Consumer<String> reply) {
        ModConfig c = ModConfig.get();
        String key = c.devClaudeApiKey == null ? "" : c.devClaudeApiKey.trim();
        String url = c.devClaudeApiUrl == null ? "" : c.devClaudeApiUrl.trim();
        // The checks run in this order, so with neither key nor URL the key message is the one
        // shown; these replies arrive at once on the caller's thread.
        if (key.isEmpty()) { reply.accept("No API key set - /bgdev claude key <key>"); return; }
        if (url.isEmpty()) { reply.accept("No Claude API URL set (devClaudeApiUrl in config/bgplus.json)."); return; }
        if (!NetGuard.online()) { reply.accept("Offline mode is on - nothing was sent."); return; }
        JsonObject user = new JsonObject();
        user.addProperty("role", "user");
        user.addProperty("content", prompt);
        JsonObject body = new JsonObject();
        // The user turn is added and the body is copied under the same lock that reset, forget and
        // the assistant append use, so the body sees a consistent list.
        synchronized (ClaudeClient.class) {
            history.add(user);
            body.addProperty("model", c.devClaudeModel);
            // Caps the reply at 1024 tokens.
            body.addProperty("max_tokens", 1024);
            if (!system.isEmpty()) body.addProperty("system", system);
            JsonArray msgs = new JsonArray();
            history.forEach(msgs::add);
            body.add("messages", msgs);
        }
        HttpRequest req;
        try {
            // URI.create and newBuilder throw IllegalArgumentException for a malformed or non-HTTP
            // URL; the user turn is already in the history, so it is removed again.
            req = HttpRequest.newBuilder(URI.create(url))
                    .header("x-api-key", key)
                    .header("anthropic-version", "2023-06-01")
                    .header("content-type", "application/json")
                    .timeout(Duration.ofSeconds(60))
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build();
        } catch (IllegalArgumentException e) {
            forget(user);
            reply.accept("Bad Claude API URL: " + url);
            return;
        }
        HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString()).whenComplete((resp, err) -> {
            // Transport failures such as a timeout or a refused connection arrive as err with resp
            // null.
            if (err != null) { forget(user); reply.accept("Claude request failed: " + err.getMessage()); return; }
            String text;
            try {
                JsonObject o = JsonParser.parseString(resp.body()).getAsJsonObject();
                // The body is parsed before the status check, so a non-JSON error body falls to
                // the unreadable branch below. A JSON error shows error.message if present,
                // otherwise the raw body.
                if (resp.statusCode() != 200) {
                    forget(user);
                    String msg = o.has("error") ? o.getAsJsonObject("error").get("message").getAsString() : resp.body();
                    reply.accept("Claude error " + resp.statusCode() + ": " + msg);
                    return;
                }
                StringBuilder sb = new StringBuilder();
                // Only blocks of type text are joined, and other types are skipped: two text
                // blocks "Hi" and " there" give "Hi there".
                for (JsonElement b : o.getAsJsonArray("content")) {
                    JsonObject block = b.getAsJsonObject();
                    if ("text".equals(block.get("type").getAsString())) sb.append(block.get("text").getAsString());
                }
                text = sb.toString();
            } catch (RuntimeException e) {
                forget(user);
                reply.accept("Claude error " + resp.statusCode() + ": unreadable reply");
                return;
            }
            JsonObject assistant = new JsonObject();
            assistant.addProperty("role", "assistant");
            assistant.addProperty("content", text);
            // The assistant turn is appended only after a successful read, which pairs it with the
            // user turn added earlier.
            synchronized (ClaudeClient.class) { history.add(assistant); }
            reply.accept(text);
        });
    }

    /** Drops an unanswered user turn so the conversation keeps alternating. */
    private static synchronized void forget(JsonObject user) { history.removeIf(t -> t == user); }
}
