/*
 * Reads the shipped tour list on the first get and keeps the tours in a map by id from then on;
 * later calls only look up. A missing resource leaves the map empty, and an unreadable one is
 * logged, so lookups then return null.
 */
package cody.bgplus.client.help;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** The guided tours shipped in {@code assets/bgplus/help/tours.json} (a list of {@link HelpTour}). */
@Environment(EnvType.CLIENT)
public final class HelpTours {
    private HelpTours() {}

    /**
     * Null until the first get; because get is synchronized, only one thread fills it.
     */
    private static Map<String, HelpTour> tours;

    /** The tour with that id, or null. */
    public static synchronized HelpTour get(String id) {
        if (tours == null) {
            tours = new HashMap<>();
            try (InputStream in = HelpTours.class.getResourceAsStream("/assets/bgplus/help/tours.json")) {
                if (in != null) {
                    List<HelpTour> list = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8),
                            new TypeToken<List<HelpTour>>() {}.getType());
                    // Null tours and tours without an id are skipped, and a later tour with the
                    // same id replaces an earlier one.
                    for (HelpTour t : list) if (t != null && t.id != null) tours.put(t.id, t);
                }
            } catch (Exception e) {
                cody.bgplus.BlockgamePlus.LOGGER.warn("[Blockgame+] Help tours unreadable: {}", e.toString());
            }
        }
        return id == null ? null : tours.get(id);
    }
}
