// Stand-in for Minecraft's class_3283 (the resource pack manager): the packs found on disk (resourcepacks/ as "file/<name>", the server packs the game cached in downloads/ as "server/<name>") and the selected ones.
package net.minecraft;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;

public class class_3283 {
    /** Selected packs, in order. */
    public final List<class_3288> selected = new ArrayList<>();
    private final Map<String, class_3288> available = new LinkedHashMap<>();

    public Collection<class_3288> method_14444() { return selected; }

    /** Looks for packs on disk again. */
    public void method_14445() {
        available.clear();
        Path game = FabricLoader.getInstance().getGameDir();
        scan(game.resolve("resourcepacks"), "file/", false);
        scan(game.resolve("downloads"), "server/", true);
    }

    private void scan(Path dir, String prefix, boolean deep) {
        if (!Files.isDirectory(dir)) return;
        try (Stream<Path> s = deep ? Files.walk(dir) : Files.list(dir)) {
            s.filter(p -> !p.equals(dir) && (Files.isRegularFile(p) || !deep)).sorted()
                    .forEach(p -> available.put(prefix + dir.relativize(p).toString().replace('\\', '/'), new class_3288(prefix + dir.relativize(p).toString().replace('\\', '/'), p)));
        } catch (IOException ignored) {
        }
    }

    public Collection<class_3288> method_14441() { return List.copyOf(available.values()); }

    public Collection<String> method_29210() {
        return selected.stream().map(class_3288::method_14463).toList();
    }

    /** Selects exactly these packs (unknown ids are skipped). */
    public void method_14447(Collection<String> ids) {
        selected.clear();
        for (String id : ids) {
            class_3288 p = available.get(id);
            if (p != null) selected.add(p);
        }
    }
}
