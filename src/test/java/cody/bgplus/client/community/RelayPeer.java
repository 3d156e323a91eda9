package cody.bgplus.client.community;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Another player's client on a relay channel, for tests: says hello, sends and collects messages. */
public final class RelayPeer implements AutoCloseable {
    private final BlockingQueue<JsonObject> got = new LinkedBlockingQueue<>();
    private final WebSocket ws;

    public RelayPeer(String url, String token, String channel) throws Exception {
        ws = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create(url), new WebSocket.Listener() {
            final StringBuilder buf = new StringBuilder();
            @Override public CompletionStage<?> onText(WebSocket w, CharSequence data, boolean last) {
                buf.append(data);
                if (last) { got.add(JsonParser.parseString(buf.toString()).getAsJsonObject()); buf.setLength(0); }
                w.request(1);
                return null;
            }
        }).get(5, TimeUnit.SECONDS);
        JsonObject hello = new JsonObject();
        hello.addProperty("type", "hello"); hello.addProperty("token", token); hello.addProperty("channel", channel);
        send(hello);
    }

    public void send(JsonObject o) { ws.sendText(o.toString(), true).join(); }

    /** The next message of this type (others are skipped), or null after 5 s. */
    public JsonObject next(String type) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            JsonObject o = got.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            if (o != null && o.has("type") && o.get("type").getAsString().equals(type)) return o;
        }
        return null;
    }

    @Override public void close() { ws.abort(); }
}
