/*
 * Writes a dimension.properties that maps sky types to dimension IDs into an Iris shader pack,
 * then switches Iris to that pack. apply checks the config, reads the selected pack from
 * iris.properties and works out the real source pack, undoing the " (BG+ Sky)" suffix when Iris is
 * already on a copy. A folder pack holding the native marker is written into directly. Any other
 * pack gets a sibling copy whose signature file records what it was built from, so an unchanged
 * copy is left alone and a map-only change just rewrites the properties. After writing, the source
 * name is saved to config and Iris is hot-reloaded through IrisCompat, or iris.properties is
 * rewritten when that reload returns false.
 */
package cody.bgplus.client.features;

import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.endflash.IrisCompat;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import me.shedaniel.autoconfig.AutoConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;

/**
 * Shader Sky Swap cosmetic. Apply writes the configured sky map as a dimension.properties
 * into a copy of the selected Iris shader pack (named "<pack> (BG+ Sky)"), or straight into
 * a folder pack that carries the native marker, then reloads it through Iris.
 */
@Environment(EnvType.CLIENT)
public final class ShaderSkySwap {

    /**
     * Appended to the source pack's name, minus any ".zip", to name the copy; apply also uses it
     * to spot that Iris is already on a copy.
     */
    private static final String SUFFIX = " (BG+ Sky)";
    /**
     * Lives in the copy's root and holds the string "source|fingerprint|hash" for the pack and map
     * the copy was built from.
     */
    private static final String SIG = "bgplus-sky.txt";
    // A folder pack holding this file takes the sky map directly instead of getting a copy.
    private static final String NATIVE_MARKER = "bgplus-sky-native.txt";

    private ShaderSkySwap() {
    }

    /**
     * Returns 1 when a sky was written and 0 after sending an error; every check before the first
     * write returns without touching disk.
     */
    public static int apply(FabricClientCommandSource src) {
        ModConfig cfg = ModConfig.get();
        if (!cfg.cosmeticSkyEnabled || cfg.cosmeticSkyMap.isEmpty()) {
            src.sendError(class_2561.method_43470("Set a sky first, e.g. /bgplus cosmetic sky end"));
            return 0;
        }
        if (!cfg.cosmeticSkyShaderRemap) {
            src.sendError(class_2561.method_43470("Shader Sky Swap is off (Settings > Cosmetic)."));
            return 0;
        }

        Path gameDir = FabricLoader.getInstance().getGameDir();
        Path irisProps = gameDir.resolve("config").resolve("iris.properties");
        Path packsDir = gameDir.resolve("shaderpacks");
        if (!Files.exists(irisProps) || !Files.isDirectory(packsDir)) {
            src.sendError(class_2561.method_43470("No Iris shaderpacks found (is Iris installed?)."));
            return 0;
        }

        Properties iris = new Properties();
        try (InputStream in = Files.newInputStream(irisProps)) {
            iris.load(in);
        } catch (IOException e) {
            src.sendError(class_2561.method_43470("Couldn't read iris.properties."));
            return 0;
        }
        // A missing key defaults to "" and so is caught by the empty check below.
        String current = iris.getProperty("shaderPack", "").trim();
        if (current.isEmpty()) {
            src.sendError(class_2561.method_43470("Select a shader pack in Video Settings first, then run apply."));
            return 0;
        }

        // The real pack we copy from. If we're already on a " (BG+ Sky)" copy, derive the
        // original name instead of copying our own copy.
        String source;
        boolean wasOnCopy = current.endsWith(SUFFIX);
        if (wasOnCopy) {
            // Prefer the source remembered from the last apply when this copy was made from it.
            // Otherwise try the copy's base name as a folder, then as a zip.
            source = cfg.cosmeticSkyShaderSource;
            // The remembered source is kept only if it still exists and would produce exactly this
            // copy's name; e.g. "Foo.zip" with current "Foo (BG+ Sky)" passes, because stripZip
            // gives "Foo" and adding the suffix matches.
            if (source == null || source.isEmpty() || !Files.exists(packsDir.resolve(source))
                    || !(stripZip(source) + SUFFIX).equals(current)) {
                // "Foo (BG+ Sky)" minus the 10-character suffix gives "Foo"; a folder named "Foo"
                // is tried before "Foo.zip", so the folder wins when both exist.
                String base = current.substring(0, current.length() - SUFFIX.length());
                if (Files.exists(packsDir.resolve(base))) {
                    source = base;
                } else if (Files.exists(packsDir.resolve(base + ".zip"))) {
                    source = base + ".zip";
                } else {
                    // Original is gone: report it and write nothing.
                    src.sendError(class_2561.method_43470("You're on a '" + SUFFIX.trim()
                            + "' copy whose original is gone. Select a real shader pack in Video Settings, then run apply."));
                    return 0;
                }
            }
        } else {
            source = current;
        }
        // For a selection that is not a copy, nothing has yet checked that the named pack exists,
        // so this check covers that case.
        Path sourcePath = packsDir.resolve(source);
        if (!Files.exists(sourcePath)) {
            src.sendError(class_2561.method_43470("Shader pack not found: " + source));
            return 0;
        }

        // Marked folder pack: write the sky map straight into it, no copy.
        if (Files.isDirectory(sourcePath)
                && Files.exists(sourcePath.resolve(NATIVE_MARKER))) {
            try {
                writeDimProps(sourcePath, buildDimProps(cfg));
            } catch (Exception e) {
                src.sendError(class_2561.method_43470("Couldn't write the sky map into "
                        + source + ": " + e.getMessage()));
                return 0;
            }
            cfg.cosmeticSkyShaderSource = source; // the pack's name, not a copy's
            AutoConfig.getConfigHolder(ModConfig.class).save();
            if (IrisCompat.reloadWithPack(source)) {
                src.sendFeedback(class_2561.method_43470("§a[Blockgame+] Applied your sky to §f"
                        + source + "§a directly - no copy needed. ✨"));
            } else {
                // No hot reload: persist the selection in iris.properties instead.
                iris.setProperty("shaderPack", source);
                iris.setProperty("enableShaders", "true");
                // Storing the whole Properties writes back every key loaded at the start, with
                // only the two changed values replaced.
                try (OutputStream out = Files.newOutputStream(irisProps)) {
                    iris.store(out, "Blockgame+ Sky Swap");
                } catch (IOException ignored) {
                }
                src.sendFeedback(class_2561.method_43470("§a[Blockgame+] Sky written into §f" + source
                        + "§a.\n§7Open Video Settings > Shader Packs and select it to apply."));
            }
            return 1;
        }

        // "Foo.zip" and a folder "Foo" both map to "Foo (BG+ Sky)"; srcFp includes the source
        // name, so switching between the two forces a full rebuild.
        String variant = stripZip(source) + SUFFIX;
        Path variantPath = packsDir.resolve(variant);
        String dimProps = buildDimProps(cfg);
        // Rebuild whenever the real pack OR our map/mapping changed (or never built).
        String srcFp = source + "|" + fingerprint(sourcePath);
        // Example: source "Foo.zip" with fingerprint "5000_1200" and a map hashing to 7f3a gives
        // "Foo.zip|5000_1200|7f3a".
        String wantSig = srcFp + "|" + Integer.toHexString(dimProps.hashCode());
        try {
            // Null when the copy or its signature is absent; that never equals wantSig and makes
            // sourceUnchanged false, so a full build follows.
            String haveSig = readSig(variantPath);
            if (!wantSig.equals(haveSig)) {
                // Fast path: only the map changed, not the pack. Rewrite dimension.properties
                // in place instead of wiping and recopying the whole pack.
                // Extract only when the pack changed (or the copy is new/unknown).
                boolean sourceUnchanged = haveSig != null && haveSig.startsWith(srcFp + "|");
                if (Files.isDirectory(variantPath) && sourceUnchanged) {
                    writeDimProps(variantPath, dimProps);
                } else {
                    if (Files.exists(variantPath)) {
                        // The old copy is removed first so files deleted from the source do not
                        // linger in it.
                        deleteRec(variantPath);
                    }
                    if (Files.isDirectory(sourcePath)) {
                        copyDir(sourcePath, variantPath);
                    } else {
                        extractZip(sourcePath, variantPath);
                    }
                    // Written after the copy so it replaces any dimension.properties the pack
                    // ships with.
                    writeDimProps(variantPath, dimProps);
                }
                // Written last: if a step above throws, the old signature remains (or was deleted
                // with the copy), so the next apply still sees a mismatch and retries.
                writeSig(variantPath, wantSig);
            }
        } catch (Exception e) {
            src.sendError(class_2561.method_43470("Couldn't build the sky pack: " + e.getMessage()));
            return 0;
        }
        // Remembered so that a later apply, run while on this copy, can find the pack it came from
        // through the check above.
        cfg.cosmeticSkyShaderSource = source;
        AutoConfig.getConfigHolder(ModConfig.class).save();

        // Hot-swap to the fresh copy on disk.
        if (IrisCompat.reloadWithPack(variant)) {
            src.sendFeedback(class_2561.method_43470("§a[Blockgame+] Applied your sky to the shader pack. ✨"));
        } else {
            // No hot reload: write the selection to Iris so the rebuilt pack is picked up
            // from Video Settings.
            iris.setProperty("shaderPack", variant);
            iris.setProperty("enableShaders", "true");
            try (OutputStream out = Files.newOutputStream(irisProps)) {
                iris.store(out, "Blockgame+ Sky Swap");
            } catch (IOException ignored) {
            }
            src.sendFeedback(class_2561.method_43470("§a[Blockgame+] Sky pack ready: §f" + variant
                    + "§a.\n§7Open Video Settings > Shader Packs and select it to apply."));
        }
        return 1;
    }

    /**
     * Each map entry is "dimension TYPE", split at the last space, with TYPE matched
     * case-insensitively. Entries with no space or an unknown type are skipped, and duplicates are
     * dropped. Example: ["mymod:void end", "x:y Nether"] gives world1 = "minecraft:the_end
     * mymod:void" and world-1 = "minecraft:the_nether x:y". The vanilla ID always comes first in
     * each list, and a dimension mapped under two types appears in both lists.
     */
    private static String buildDimProps(ModConfig cfg) {
        // Each sky type lists its vanilla dimension plus every dimension mapped to it.
        List<String> end = new ArrayList<>();
        List<String> nether = new ArrayList<>();
        List<String> overworld = new ArrayList<>();
        end.add("minecraft:the_end");
        nether.add("minecraft:the_nether");
        overworld.add("minecraft:overworld");

        for (String e : cfg.cosmeticSkyMap) {
            int sp = e.lastIndexOf(' ');
            // An index of 0 or less means there is no space, or the space is the first character,
            // leaving no dimension name before it.
            if (sp <= 0) continue;
            String dim = e.substring(0, sp).trim();
            String type = e.substring(sp + 1).trim();
            if (type.equalsIgnoreCase("END")) {
                if (!end.contains(dim)) end.add(dim);
            } else if (type.equalsIgnoreCase("NETHER")) {
                if (!nether.contains(dim)) nether.add(dim);
            } else if (type.equalsIgnoreCase("OVERWORLD")) {
                if (!overworld.contains(dim)) overworld.add(dim);
            }
        }
        return "# Generated by Blockgame+ Sky Swap - re-apply to regenerate.\n"
                + "dimension.world0 = " + String.join(" ", overworld) + "\n"
                + "dimension.world1 = " + String.join(" ", end) + "\n"
                + "dimension.world-1 = " + String.join(" ", nether) + "\n";
    }

    private static void writeDimProps(Path variant, String content) throws IOException {
        Path shadersDir = findShadersDir(variant);
        Files.writeString(shadersDir.resolve("dimension.properties"), content);
    }

    /**
     * Uses variant/shaders whenever that directory exists. Otherwise it walks up to three levels
     * for the first directory named "shaders", and returns variant/shaders even if that walk finds
     * none.
     */
    private static Path findShadersDir(Path variant) throws IOException {
        Path direct = variant.resolve("shaders");
        if (Files.isDirectory(direct.resolve("world1")) || Files.isDirectory(direct)) return direct;
        try (Stream<Path> walk = Files.walk(variant, 3)) {
            return walk.filter(p -> Files.isDirectory(p) && "shaders".equals(p.getFileName().toString()))
                    .findFirst().orElse(direct);
        }
    }

    /**
     * Case-insensitive, so "Pack.ZIP" becomes "Pack".
     */
    private static String stripZip(String name) {
        return name.toLowerCase(Locale.ROOT).endsWith(".zip") ? name.substring(0, name.length() - 4) : name;
    }

    /**
     * A folder gives "newestMillis_totalBytes" over all its regular files; a file gives its own
     * modified time and size. Any I/O failure on the pack itself yields "0_0". Editing or resizing
     * any file changes the result.
     */
    private static String fingerprint(Path p) {
        try {
            if (Files.isDirectory(p)) {
                long[] acc = {0L, 0L};
                try (Stream<Path> w = Files.walk(p)) {
                    w.filter(Files::isRegularFile).forEach(f -> {
                        try {
                            acc[0] = Math.max(acc[0], Files.getLastModifiedTime(f).toMillis());
                            acc[1] += Files.size(f);
                        } catch (IOException ignored) {
                        }
                    });
                }
                return acc[0] + "_" + acc[1];
            }
            return Files.getLastModifiedTime(p).toMillis() + "_" + Files.size(p);
        } catch (IOException e) {
            return "0_0";
        }
    }

    /**
     * Null when the file is missing or unreadable, which callers treat as "never built".
     */
    private static String readSig(Path variant) {
        try {
            Path sigFile = variant.resolve(SIG);
            return Files.exists(sigFile) ? Files.readString(sigFile).trim() : null;
        } catch (IOException e) {
            return null;
        }
    }

    private static void writeSig(Path variant, String sig) throws IOException {
        Files.writeString(variant.resolve(SIG), sig);
    }

    private static void copyDir(Path from, Path to) throws IOException {
        // Files.walk yields each directory before its contents, so parent folders exist before
        // files are copied into them.
        try (Stream<Path> walk = Files.walk(from)) {
            for (Path p : (Iterable<Path>) walk::iterator) {
                Path dest = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(dest);
                } else {
                    Files.createDirectories(dest.getParent());
                    Files.copy(p, dest, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private static void extractZip(Path zip, Path to) throws IOException {
        Files.createDirectories(to);
        try (ZipInputStream zin = new ZipInputStream(Files.newInputStream(zip))) {
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                // Normalizing and then requiring the target prefix drops entries such as "../x"
                // that would land outside the copy.
                Path dest = to.resolve(entry.getName()).normalize();
                if (!dest.startsWith(to)) continue; // zip-slip guard
                if (entry.isDirectory()) {
                    Files.createDirectories(dest);
                } else {
                    Files.createDirectories(dest.getParent());
                    // Reads only the current entry's bytes from the zip stream.
                    Files.copy(zin, dest, StandardCopyOption.REPLACE_EXISTING);
                }
                zin.closeEntry();
            }
        }
    }

    private static void deleteRec(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> walk = Files.walk(p)) {
            // Reverse path order puts children before their parents, so each directory is already
            // empty when it is deleted.
            walk.sorted(Comparator.reverseOrder()).forEach(f -> {
                try {
                    Files.delete(f);
                } catch (IOException ignored) {
                }
            });
        }
    }
}
