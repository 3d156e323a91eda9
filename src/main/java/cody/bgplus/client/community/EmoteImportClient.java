package cody.bgplus.client.community;

import cody.bgplus.client.NetGuard;
import cody.bgplus.client.emote.Emote;
import cody.bgplus.client.emote.EmoteLibrary;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Off-thread client for the emote <b>importer</b>: it POSTs an uploaded keyframe file to the relay's
 * {@code /emote/convert}, which returns a native-format {@link Emote}.
 *
 * <p>The file is sent only to the configured relay {@code base}. The community token is checked
 * server-side ({@code 403} if rejected). All network I/O happens on a background thread; results land
 * in a callback.
 */
@Environment(EnvType.CLIENT)
public final class EmoteImportClient {
    private EmoteImportClient() {}

    /** Outcome of {@link #importAsync}: either a usable {@code emote} or a human-readable {@code error}. */
    @Environment(EnvType.CLIENT)
    public record Result(Emote emote, String error) {
        /**
         * Both fields are checked, so a Result that has an emote and an error still counts as
         * failed.
         */
        public boolean ok() { return emote != null && error == null; }
    }

    private static final Gson GSON = new GsonBuilder().create();
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(8))
            .build();
    /**
     * A single daemon thread runs imports one at a time in submission order and does not keep the
     * JVM alive on exit.
     */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(1, r -> {
        Thread t = new Thread(r, "bgplus-emote-import");
        t.setDaemon(true);
        return t;
    });

    /**
     * Upload {@code fileJson} (the picked file’s bytes) for conversion on a background thread.
     *
     * @param base          relay base URL (trimmed before use)
     * @param authToken     the community token (the server gates the converter on it)
     * @param fileJson      the file contents to convert
     * @param idOverride    optional id to file the result under (blank = the emote's own, else from its name)
     * @param nameOverride  optional display name (blank = the emote's own)
     * @param cb            invoked with the {@link Result}: on the calling thread for validation errors,
     *                      otherwise on the background thread (wrap into {@code mc.execute} before touching
     *                      Minecraft/the GUI)
     */
    public static void importAsync(String base, String authToken, byte[] fileJson,
                                   String idOverride, String nameOverride, Consumer<Result> cb) {
        // These checks call cb synchronously on the caller's thread before anything is queued.
        if (base == null || base.isBlank()) { cb.accept(new Result(null, "no server URL configured")); return; }
        if (authToken == null || authToken.isBlank()) {
            cb.accept(new Result(null, "no community token - join the community first")); return;
        }
        if (fileJson == null || fileJson.length == 0) { cb.accept(new Result(null, "file is empty")); return; }
        if (!NetGuard.online()) { cb.accept(new Result(null, "offline")); return; }
        final String b = base.trim();
        POOL.submit(() -> cb.accept(send(b, authToken, fileJson, idOverride, nameOverride)));
    }

    private static Result send(String base, String authToken, byte[] fileJson,
                               String idOverride, String nameOverride) {
        try {
            // POST the raw file as the body; the server converts it and returns the native Emote JSON.
            HttpRequest req = HttpRequest.newBuilder(URI.create(base + "/emote/convert"))
                    .header("User-Agent", "BlockgamePlus")
                    .header("X-Bgplus-Token", authToken)
                    .header("Content-Type", "application/json")
                    .timeout(Duration.ofSeconds(20))
                    .POST(HttpRequest.BodyPublishers.ofByteArray(fileJson))
                    .build();
            // A connect over 8 s or a whole request over 20 s throws, and the result reports only
            // the exception's simple class name.
            HttpResponse<String> resp = HTTP.send(req, HttpResponse.BodyHandlers.ofString());
            // 403 is checked before the general non-200 branch, so a rejected token always gets
            // this fixed text rather than the body's error.
            if (resp.statusCode() == 403) return new Result(null, "rejected (token not accepted)");
            if (resp.statusCode() != 200) {
                String msg = errorOf(resp.body());
                return new Result(null, msg != null ? msg : ("server error " + resp.statusCode()));
            }
            Emote e = GSON.fromJson(resp.body(), Emote.class);
            // A 200 response without keyframes still fails.
            if (e == null || e.clip == null || e.clip.keyframes == null || e.clip.keyframes.isEmpty())
                return new Result(null, "converted emote was empty");
            // Apply the user's chosen name (display) and id (file under), overriding whatever the
            // converted payload carried. Blank overrides fall back to the payload, then the id to a slug.
            if (nameOverride != null && !nameOverride.isBlank()) e.name = nameOverride.trim();
            // idOverride takes precedence. Otherwise the payload id is kept, and only if that is
            // blank is an id derived from the name, including an overridden name.
            if (idOverride != null && !idOverride.isBlank()) e.id = EmoteLibrary.sanitizeId(idOverride);
            if (e.id == null || e.id.isBlank()) e.id = EmoteLibrary.sanitizeId(e.name);
            return new Result(e, null);
        } catch (Exception ex) {
            // Only the exception type is reported, not its message.
            return new Result(null, ex.getClass().getSimpleName());
        }
    }

    /** Pull the {@code error} field out of a non-200 JSON body, or {@code null} if absent/unparseable. */
    private static String errorOf(String body) {
        try {
            // A non-object body or a non-primitive error field throws here and yields null, so the
            // caller falls back to "server error <code>".
            JsonObject o = JsonParser.parseString(body).getAsJsonObject();
            return o.has("error") ? o.get("error").getAsString() : null;
        } catch (Exception e) {
            return null;
        }
    }
}
