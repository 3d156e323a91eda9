package cody.bgplus.client.map;

import cody.bgplus.BlockgamePlus;
import cody.bgplus.client.config.ModConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;
import net.minecraft.class_642;

/**
 * Writes the Blockgame+ markers of the resource world (Myrk) into Xaero's Minimap waypoint file
 * {@code xaero/minimap/<folder>/dim%minecraft$resource/cm$new_1.txt}, one
 * {@code waypoint:name:initials:x:y:z:color:disabled:type:set:rotate_on_tp:tp_yaw:visibility_type:destination}
 * line each, in the set {@value #SET}. Lines of other sets (the player's own) are kept; export
 * replaces ours, clear removes them. Xaero reads the file when the world loads.
 */
@Environment(EnvType.CLIENT)
public final class XaeroExport {
    private XaeroExport() {}

    public static final String SET = "Blockgame+";
    static final String DIM = "minecraft:resource";

    static Path root() { return FabricLoader.getInstance().getGameDir().resolve("xaero/minimap"); }

    static Path file(ModConfig cfg) {
        return root().resolve(resolveXaeroFolder(cfg)).resolve("dim%minecraft$resource").resolve("cm$new_1.txt");
    }

    /**
     * The server folder under {@code xaero/minimap}: {@code bootyXaeroFolder} when set; else the
     * existing {@code Multiplayer_*} folder for the connected server's address; else the one Xaero
     * would make for it ({@code Multiplayer_<host>}, a port joined with '_'); with no server, the
     * first existing folder that has the resource dimension.
     */
    public static String resolveXaeroFolder(ModConfig cfg) {
        if (cfg.bootyXaeroFolder != null && !cfg.bootyXaeroFolder.isBlank()) return cfg.bootyXaeroFolder.trim();
        class_642 server = class_310.method_1551().method_1558();
        List<String> onDisk = new ArrayList<>();
        try (Stream<Path> s = Files.list(root())) {
            s.filter(Files::isDirectory).map(p -> p.getFileName().toString()).filter(n -> n.startsWith("Multiplayer_")).sorted().forEach(onDisk::add);
        } catch (Exception ignored) {}
        if (server != null && server.field_3761 != null && !server.field_3761.isBlank()) {
            String want = "Multiplayer_" + server.field_3761.trim().toLowerCase(Locale.ROOT).replace(':', '_');
            for (String n : onDisk) if (n.equalsIgnoreCase(want)) return n;
            return want;
        }
        for (String n : onDisk) if (Files.isDirectory(root().resolve(n).resolve("dim%minecraft$resource"))) return n;
        return onDisk.isEmpty() ? "Multiplayer_unknown" : onDisk.get(0);
    }

    /** Writes our markers; returns how many, or -1 when the file could not be written. */
    public static int export(ModConfig cfg) {
        Path f = file(cfg);
        try {
            List<String> lines = kept(f);
            int n = 0;
            for (MapWaypoints.Marker m : MapWaypoints.all()) {
                if (!DIM.equals(m.dim()) || m.category().equals(MapWaypoints.LOOTED)) continue;
                lines.add(line(m));
                n++;
            }
            Files.createDirectories(f.getParent());
            Files.write(f, lines);
            return n;
        } catch (Exception e) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Xaero export failed: {}", e.toString());
            return -1;
        }
    }

    /** Removes our lines; false when there is no waypoint file. */
    public static boolean clear(ModConfig cfg) {
        Path f = file(cfg);
        if (!Files.exists(f)) return false;
        try {
            Files.write(f, kept(f));
            return true;
        } catch (Exception e) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Xaero clear failed: {}", e.toString());
            return false;
        }
    }

    /** The file's lines other than ours, with Xaero's header when the file is new. */
    private static List<String> kept(Path f) throws java.io.IOException {
        List<String> out = new ArrayList<>();
        if (Files.exists(f)) {
            for (String l : Files.readAllLines(f)) if (!isOurs(l)) out.add(l);
        } else {
            out.add("#");
            out.add("#waypoint:name:initials:x:y:z:color:disabled:type:set:rotate_on_tp:tp_yaw:visibility_type:destination");
            out.add("#");
        }
        return out;
    }

    private static boolean isOurs(String line) {
        String[] p = line.split(":", -1);
        return p.length > 9 && p[0].equals("waypoint") && p[9].equals(SET);
    }

    static String line(MapWaypoints.Marker m) {
        String name = m.name().replace(':', ' ').trim();
        String initials = name.isEmpty() ? "X" : name.substring(0, 1).toUpperCase(Locale.ROOT);
        return "waypoint:" + name + ":" + initials + ":" + m.x() + ":" + m.y() + ":" + m.z() + ":" + color(m.category())
                + ":false:0:" + SET + ":false:0:0:false";
    }

    /** Xaero's colour index (0..15) for a category. */
    static int color(String category) {
        return switch (category) {
            case MapWaypoints.BOOTY -> 6;        // gold
            case MapWaypoints.DEATH -> 12;       // red
            case MapWaypoints.SHARED -> 10;      // green
            case MapWaypoints.DESTINATION -> 14; // yellow
            default -> 11;                       // aqua
        };
    }
}
