/*
 * Implements /bgdev debugging commands that print item and screen details to the player's chat and
 * keep item samples as JSON files. The read commands describe the main-hand stack, the
 * ContainerSnapshot copy or ActionBarTracker's last text. save writes the held stack's id, count,
 * name, lore and the "bgi" byte array from its custom data; give rebuilds a stack from such a file
 * into the first empty inventory slot. The rune commands scan the inventory through RuneScan and
 * RuneIndex, while the library command only stores a screen factory that drainPendingScreen opens
 * once no screen is showing.
 */
package cody.bgplus.client.dev;

import cody.bgplus.BlockgamePlus;
import cody.bgplus.client.ActionBarTracker;
import cody.bgplus.client.armory.GearParser;
import cody.bgplus.client.gui.RuneLibraryScreen;
import cody.bgplus.client.rune.RuneEntry;
import cody.bgplus.client.rune.RuneIndex;
import cody.bgplus.client.rune.RuneParser;
import cody.bgplus.client.rune.RuneScan;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_7923;
import net.minecraft.class_9279;
import net.minecraft.class_9290;
import net.minecraft.class_9334;

/**
 * {@code /bgdev} inspection and sample tools. {@code inspect} prints the held item, the last
 * container window ({@link ContainerSnapshot}) or the last action-bar text. {@code rune}/{@code gear}
 * {@code save} keep the held item (id, count, name, lore and its BGI bytes) in
 * {@code bgplus/dev/<runes|gear>/<name>.json}, and {@code give} puts a saved one back into the
 * inventory (without a name, the saved names are listed). {@code rune scan}/{@code find} read the
 * runes in the inventory; {@code rune lib} opens them in the Rune Library on the next tick
 * ({@link #drainPendingScreen}), since a command runs while the chat screen is still open.
 * Each returns the command result: 1 done, 0 nothing to do.
 */
@Environment(EnvType.CLIENT)
public final class DevInspect {
    private DevInspect() {}

    /**
     * Holds at most one screen request; a newer one replaces an older one that was never opened.
     */
    private static volatile Supplier<class_437> pendingScreen;

    /**
     * Messages go to the local player's chat only; with no player the text is dropped.
     */
    private static void say(String s) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null) mc.field_1724.method_7353(class_2561.method_43470(s), false);
    }

    private static List<class_1799> inventory() {
        class_310 mc = class_310.method_1551();
        // Copies the main inventory list, so later inventory changes don't affect the scan; empty
        // when there is no player.
        return mc.field_1724 == null ? List.of() : new ArrayList<>(mc.field_1724.method_31548().field_7547);
    }

    /**
     * Builds multi-line text: the registry id, " x" and the count, and the quoted name, then one
     * indented line per lore entry, then the byte count when custom data holds a non-empty "bgi"
     * array. A stack of 3 with two lore lines gives three lines.
     */
    static String describe(class_1799 st) {
        StringBuilder sb = new StringBuilder(class_7923.field_41178.method_10221(st.method_7909()) + " x" + st.method_7947()
                + " §f\"" + st.method_7964().getString() + "\"");
        class_9290 lore = st.method_57824(class_9334.field_49632);
        if (lore != null) for (class_2561 l : lore.comp_2400()) sb.append("\n§7  | ").append(l.getString());
        class_9279 data = st.method_57824(class_9334.field_49628);
        byte[] bgi = data == null ? null : data.method_57461().method_10547("bgi");
        if (bgi != null && bgi.length > 0) sb.append("\n§8  bgi: ").append(bgi.length).append(" bytes");
        return sb.toString();
    }

    public static int held() {
        class_310 mc = class_310.method_1551();
        // No player and an empty hand both count as nothing to do.
        if (mc.field_1724 == null || mc.field_1724.method_6047().method_7960()) { say("§7[bgdev] Nothing in hand."); return 0; }
        say("§6[bgdev] Held: §e" + describe(mc.field_1724.method_6047()));
        return 1;
    }

    public static int container() {
        ContainerSnapshot.Snapshot s = ContainerSnapshot.last();
        if (s == null) { say("§7[bgdev] No container seen yet - open one first."); return 0; }
        say("§6[bgdev] Container \"" + s.title() + "\" §7(" + s.screenClass() + ", " + s.slots().size() + " slots)");
        // Indices are positions in the snapshot list, which holds only the container's own slots.
        // Empty slots are skipped but keep their numbers.
        for (int i = 0; i < s.slots().size(); i++) {
            class_1799 st = s.slots().get(i);
            if (!st.method_7960()) say("§7 [" + i + "] §e" + describe(st));
        }
        return 1;
    }

    public static int actionbar() {
        String t = ActionBarTracker.lastText;
        // An empty string counts as no text yet.
        if (t == null || t.isEmpty()) { say("§7[bgdev] No action-bar text yet."); return 0; }
        say("§6[bgdev] Action bar: §f" + t);
        return 1;
    }

    // ---- saved samples ----

    static Path dir(String kind) { return FabricLoader.getInstance().getGameDir().resolve("bgplus/dev").resolve(kind); }

    /**
     * Example: "§6Fire Rune+" loses the "§6" pair, is lowercased to "fire rune+", and each
     * character outside a-z, 0-9, _ and - becomes "_", giving "fire_rune_".
     */
    private static String fileName(String name) { return name.replaceAll("§.", "").toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "_"); }

    private static int save(String kind, String name, boolean wanted) {
        class_310 mc = class_310.method_1551();
        // With no player the empty stack is used, so the next check handles that case too.
        class_1799 st = mc.field_1724 == null ? class_1799.field_8037 : mc.field_1724.method_6047();
        // Emptiness is checked before the kind, so an empty hand gets the "hold" hint rather than
        // "isn't a rune".
        if (st.method_7960()) { say("§7[bgdev] Hold the " + (kind.equals("runes") ? "rune" : "gear piece") + " to save."); return 0; }
        if (!wanted) { say("§c[bgdev] That isn't a " + (kind.equals("runes") ? "rune" : "gear piece") + "."); return 0; }
        // Without a given name, the item's shown name is used; both pass through fileName.
        String n = fileName(name == null || name.isBlank() ? st.method_7964().getString() : name);
        JsonObject o = new JsonObject();
        o.addProperty("id", class_7923.field_41178.method_10221(st.method_7909()).toString());
        o.addProperty("count", st.method_7947());
        o.addProperty("name", st.method_7964().getString());
        JsonArray lore = new JsonArray();
        class_9290 l = st.method_57824(class_9334.field_49632);
        if (l != null) for (class_2561 t : l.comp_2400()) lore.add(t.getString());
        o.add("lore", lore);
        class_9279 data = st.method_57824(class_9334.field_49628);
        byte[] bgi = data == null ? null : data.method_57461().method_10547("bgi");
        // No bgi key is written when the custom data has none; an empty array is written as an
        // empty string.
        if (bgi != null) o.addProperty("bgi", Base64.getEncoder().encodeToString(bgi));
        try {
            Files.createDirectories(dir(kind));
            // Saving under an existing name replaces that file.
            Files.writeString(dir(kind).resolve(n + ".json"), new GsonBuilder().setPrettyPrinting().create().toJson(o));
        } catch (Exception e) {
            say("§c[bgdev] Save failed: " + e.getMessage());
            return 0;
        }
        // Shows the sanitized name, which is the one give expects.
        say("§a[bgdev] Saved §f" + n + "§a → bgplus/dev/" + kind + "/" + n + ".json");
        return 1;
    }

    private static int give(String kind, String name) {
        class_310 mc = class_310.method_1551();
        if (name == null || name.isBlank()) {
            List<String> names = new ArrayList<>();
            // A missing folder makes Files.list throw; that is ignored and reported as nothing
            // saved.
            try (Stream<Path> s = Files.list(dir(kind))) {
                // Lists the .json files sorted, each name with its 5-character ".json" ending cut
                // off.
                s.map(p -> p.getFileName().toString()).filter(f -> f.endsWith(".json")).sorted()
                        .forEach(f -> names.add(f.substring(0, f.length() - 5)));
            } catch (Exception ignored) {}
            say(names.isEmpty() ? "§7[bgdev] Nothing saved in bgplus/dev/" + kind + "/." : "§6[bgdev] Saved: §f" + String.join(", ", names));
            return names.isEmpty() ? 0 : 1;
        }
        // The requested name goes through the same fileName mapping as save, so "Fire Rune+" finds
        // fire_rune_.json.
        Path f = dir(kind).resolve(fileName(name) + ".json");
        if (!Files.exists(f)) { say("§c[bgdev] No saved " + kind + " sample \"" + name + "\"."); return 0; }
        // The file is checked before the player, so with no player this returns 0 without a
        // message.
        if (mc.field_1724 == null) return 0;
        class_1799 st;
        try {
            JsonObject o = JsonParser.parseString(Files.readString(f)).getAsJsonObject();
            // An unknown item id makes orElseThrow fail, which is reported as unreadable like any
            // parse error; the count defaults to 1.
            st = new class_1799(class_7923.field_41178.method_17966(class_2960.method_60654(o.get("id").getAsString())).orElseThrow(),
                    o.has("count") ? o.get("count").getAsInt() : 1);
            // The name and each lore line are rebuilt as literal text from the saved strings.
            st.method_57379(class_9334.field_49631, class_2561.method_43470(o.get("name").getAsString()));
            List<class_2561> lore = new ArrayList<>();
            if (o.has("lore")) o.getAsJsonArray("lore").forEach(e -> lore.add(class_2561.method_43470(e.getAsString())));
            // The lore component is always set, and it is empty when the file had no lore.
            st.method_57379(class_9334.field_49632, new class_9290(lore));
            if (o.has("bgi")) {
                class_2487 nbt = new class_2487();
                // The decoded bytes go back under the same "bgi" key that save reads.
                nbt.method_10570("bgi", Base64.getDecoder().decode(o.get("bgi").getAsString()));
                st.method_57379(class_9334.field_49628, class_9279.method_57456(nbt));
            }
        } catch (Exception e) {
            say("§c[bgdev] Sample unreadable: " + e.getMessage());
            return 0;
        }
        List<class_1799> inv = mc.field_1724.method_31548().field_7547;
        // The first empty slot in the main inventory list gets the stack, starting from index 0.
        for (int i = 0; i < inv.size(); i++) {
            if (inv.get(i).method_7960()) {
                inv.set(i, st);
                say("§a[bgdev] Gave §f" + st.method_7964().getString() + "§a (slot " + i + ").");
                return 1;
            }
        }
        say("§c[bgdev] Inventory full.");
        return 0;
    }

    private static boolean heldMatches(boolean rune) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return false;
        class_1799 st = mc.field_1724.method_6047();
        // A rune is any stack RuneParser can parse; gear is decided by GearParser.isGear.
        return rune ? RuneParser.parse(st).isPresent() : GearParser.isGear(st);
    }

    /**
     * The kind check runs before save is entered, but save reports an empty hand before it looks
     * at that result.
     */
    public static int runeSave(String name) { return save("runes", name, heldMatches(true)); }
    public static int runeGive(String name) { return give("runes", name); }
    public static int gearSave(String name) { return save("gear", name, heldMatches(false)); }
    public static int gearGive(String name) { return give("gear", name); }

    // ---- rune reads ----

    public static int runeScan() {
        // The heading counts the scanned entries; the lines below list RuneIndex.countByKind's
        // groups with their numbers.
        List<RuneScan.Agg> runes = RuneScan.scanStacks(inventory());
        if (runes.isEmpty()) { say("§7[bgdev] No runes in the inventory."); return 0; }
        say("§6[bgdev] " + runes.size() + " rune kind(s):");
        RuneIndex.countByKind(runes).forEach((kind, n) -> say("§7 " + kind + " §fx" + n));
        return 1;
    }

    public static int runeFind(String query) {
        // The query goes to RuneIndex.search unchanged.
        List<RuneScan.Agg> hits = RuneIndex.search(RuneScan.scanStacks(inventory()), query);
        if (hits.isEmpty()) { say("§7[bgdev] No rune matches \"" + query + "\"."); return 0; }
        for (RuneScan.Agg a : hits) {
            RuneEntry r = a.rune();
            say("§e" + r.display() + " §7R" + r.rank() + " x" + a.count());
        }
        return 1;
    }

    public static int runeLibrary() {
        // The inventory is scanned now, so the screen shows it as it was when the command ran,
        // even though it opens on a later tick.
        List<RuneScan.Agg> runes = RuneScan.scanStacks(inventory());
        pendingScreen = () -> new RuneLibraryScreen(null, runes, "Inventory");
        return 1;
    }

    /** Opens a screen a command asked for, once the chat screen is gone. */
    public static void drainPendingScreen(class_310 mc) {
        Supplier<class_437> s = pendingScreen;
        // Waits while any screen is open, including the chat screen the command came from; the
        // request stays queued until then.
        if (s == null || mc.field_1755 != null) return;
        // Cleared before opening, so each request creates its screen once.
        pendingScreen = null;
        mc.method_1507(s.get());
    }
}
