package cody.bgplus.client;

import cody.bgplus.BlockgamePlus;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_437;

/**
 * Keeps Blur+ / Blur from background-blurring this mod's screens.
 *
 * Blur exposes a "forceDisabledScreens" list in {@code <config>/blur.json} of
 * fully-qualified class names that should get a plain background instead of
 * blurring. This class merges this mod's screen names into that list.
 *
 * It only touches the config when a Blur config file already exists on disk
 * or the Blur mod is detected, so users without Blur are left alone.
 */
@Environment(EnvType.CLIENT)
public final class BlurCompat {

    private BlurCompat() {}

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /* Fully-qualified class names of this mod's screens, excluded from Blur. */
    private static final String[] SCREENS = {
        "cody.bgplus.client.gui.LootIgnoreListScreen",
        "cody.bgplus.client.gui.HudLayoutScreen",
        "cody.bgplus.client.gui.StatsScreen",
        "cody.bgplus.client.gui.TeleportMenuScreen",
        "cody.bgplus.client.gui.TeleportEditScreen",
        "cody.bgplus.client.gui.AdminPlayersScreen",
        "cody.bgplus.client.gui.PartyScreen",
        "cody.bgplus.client.gui.PartyBrowserScreen",
        "cody.bgplus.client.gui.PartyCreationScreen",
        "cody.bgplus.client.gui.RanksScreen",
        "cody.bgplus.client.gui.ColorPickerScreen",
        "cody.bgplus.client.gui.ProfileScreen",
        "cody.bgplus.client.gui.QuestScreen",
        "cody.bgplus.client.gui.QuestDetailScreen",
        "cody.bgplus.client.gui.AuctionScreen",
        "cody.bgplus.client.gui.AuctionConfirmScreen",
        "cody.bgplus.client.gui.DialogueScreen",
        "cody.bgplus.client.gui.DialogueDebugScreen",
        "cody.bgplus.client.gui.DialogueEditScreen",
        "cody.bgplus.client.gui.SkinEditScreen",
        "cody.bgplus.client.gui.ShopScreen",
        "cody.bgplus.client.gui.EmoteWheelScreen",
        "cody.bgplus.client.gui.EmoteBrowserScreen",
        "cody.bgplus.client.gui.EmoteModerationScreen",
        "cody.bgplus.client.map.MapScreen",
        "cody.bgplus.client.map.WaypointManagerScreen",
        "cody.bgplus.client.help.HelpScreen",
        "cody.bgplus.client.help.TourOverlay",
        "cody.bgplus.client.notify.NewsScreen",
        "cody.bgplus.client.gui.SocialScreen",
        "cody.bgplus.client.gui.BgplusTerminalScreen",
        "cody.bgplus.client.gui.EmoteScreen",
        "cody.bgplus.client.gui.VoiceRosterScreen",
        "cody.bgplus.client.gui.VoiceChannelBrowserScreen",
        "cody.bgplus.client.gui.VoiceChannelCreateScreen",
        "cody.bgplus.client.gui.VoiceChannelManageScreen",
        "cody.bgplus.client.gui.RuneLibraryScreen",
        "cody.bgplus.client.gui.ShopOrdersScreen",
        "cody.bgplus.client.gui.GoblinFactoryScreen",
        "cody.bgplus.client.gui.GemWebScreen",
        "cody.bgplus.client.gui.ArmoryScreen",
    };
    /* Same names as SCREENS, as a set for fast lookup. */
    private static final java.util.Set<String> OUR_SCREENS = new java.util.HashSet<>(java.util.Arrays.asList(SCREENS));

    /** True when {@code screen} is one of this mod's screens. */
    public static boolean isOurScreen(net.minecraft.class_437 screen) {
        // A null screen gives false. The lookup uses the exact runtime class name, so a subclass
        // of a listed screen does not match unless its own name is in SCREENS.
        return screen != null && OUR_SCREENS.contains(screen.getClass().getName());
    }

    /* Mod ids Blur / Blur+ may be loaded under, to detect the mod even if the
     * config file hasn't been written yet. */
    private static final String[] BLUR_MOD_IDS = { "blur", "blur-plus", "blurplus", "blurmod" };

    /**
     * The Result is dropped here. Callers that need the outcome use reapply instead.
     */
    public static void ensureExcluded() {
        apply();
    }

    /**
     * Known mod ids are checked first. After that, the presence of Blur's config class counts as
     * installed. Any Throwable from the class lookup means not installed.
     */
    private static boolean blurInstalled() {
        for (String id : BLUR_MOD_IDS) {
            if (FabricLoader.getInstance().isModLoaded(id)) return true;
        }
        // Class.forName also initializes the class when it is found.
        try {
            Class.forName("eu.midnightdust.blur.config.BlurConfig");
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * On-demand re-run that reports the outcome as a chat-ready message, telling
     * apart "not installed", "updated", "already configured" and "error".
     */
    public static String reapply() {
        // The same pre-check as in apply, done here so this message is returned without calling
        // apply. apply repeats the check, so NO_BLUR is still handled below.
        Path path = FabricLoader.getInstance().getConfigDir().resolve("blur.json");
        boolean hasConfig = Files.exists(path);
        if (!hasConfig && !blurInstalled()) {
            return "\u00a7e[Blockgame+] Blur+ not detected - nothing to fix.";
        }
        Result r = apply();
        return switch (r) {
            case WROTE     -> "\u00a7a[Blockgame+] Blur+ updated - Blockgame+ screens will no longer be blurred. \u00a77(Restart or relaunch if any are still blurred.)";
            case UNCHANGED -> "\u00a7a[Blockgame+] Blur+ already configured - Blockgame+ screens are excluded.";
            case NO_BLUR   -> "\u00a7e[Blockgame+] Blur+ not detected - nothing to fix.";
            case ERROR     -> "\u00a7c[Blockgame+] Couldn't update Blur+ config (see log).";
        };
    }

    @Environment(EnvType.CLIENT)
    private enum Result { WROTE, UNCHANGED, NO_BLUR, ERROR }

    private static Result apply() {
        Path path = FabricLoader.getInstance().getConfigDir().resolve("blur.json");
        boolean hasConfig = Files.exists(path);
        /* Without a config file, only proceed if the Blur mod is actually loaded,
         * so no stray config is created on machines without Blur. */
        if (!hasConfig && !blurInstalled()) return Result.NO_BLUR;

        try {
            // A file whose top level is not a JSON object is treated as an empty object.
            JsonObject root = new JsonObject();
            if (hasConfig) {
                // A read or parse failure jumps to the catch, returns ERROR and leaves the file as
                // it was.
                JsonElement el = JsonParser.parseString(Files.readString(path));
                if (el != null && el.isJsonObject()) root = el.getAsJsonObject();
            }

            // An existing array is modified in place, so entries already there keep their order
            // and new names go after them. A missing key, or one that is not an array, starts a
            // fresh array.
            JsonArray arr = root.has("forceDisabledScreens") && root.get("forceDisabledScreens").isJsonArray()
                    ? root.getAsJsonArray("forceDisabledScreens") : new JsonArray();

            java.util.Set<String> existing = new java.util.HashSet<>();
            // Only primitive entries are compared, by their string form. Objects, arrays and JSON
            // nulls stay in the array but never count as a match.
            for (JsonElement e : arr) {
                if (e.isJsonPrimitive()) existing.add(e.getAsString());
            }

            // Names already present are skipped. A second run with nothing new returns UNCHANGED
            // and does not rewrite the file.
            boolean changed = false;
            for (String s : SCREENS) {
                if (!existing.contains(s)) {
                    arr.add(s);
                    changed = true;
                }
            }

            if (changed) {
                // This is needed when the array was newly created. For a reused array it just sets
                // the key to the same array again.
                root.add("forceDisabledScreens", arr);
                // The whole file is rewritten pretty-printed. Other keys in the parsed object are
                // written back unchanged.
                Files.writeString(path, GSON.toJson(root));
                BlockgamePlus.LOGGER.info("[Blockgame+] Registered HUD Layout editor with Blur+ exclusions ({}).",
                        hasConfig ? "merged" : "created");
                return Result.WROTE;
            }
            return Result.UNCHANGED;
        } catch (Exception e) {
            // Read, parse and write failures all end here. They are only logged and reported as
            // ERROR.
            BlockgamePlus.LOGGER.warn("[Blockgame+] Could not update Blur+ config: {}", e.getMessage());
            return Result.ERROR;
        }
    }
}
