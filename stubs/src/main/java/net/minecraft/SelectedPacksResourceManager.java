// Stand-in host helper: a resource manager over the selected packs (zips or folders), as the game builds one on a resource reload.
package net.minecraft;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;

final class SelectedPacksResourceManager implements class_3300 {
    private final List<class_3288> packs;

    SelectedPacksResourceManager(List<class_3288> packs) {
        this.packs = packs;
    }

    @Override
    public Map<class_2960, class_3298> method_14488(String startingPath, Predicate<class_2960> filter) {
        // Each file is read into memory now, where the game opens a resource only when asked; a
        // later pack in the list replaces an earlier pack's file under the same id.
        Map<class_2960, class_3298> out = new LinkedHashMap<>();
        for (class_3288 pack : packs) {
            Path p = pack.path();
            if (p == null) continue;
            try {
                if (Files.isDirectory(p)) collect(p, pack.method_14463(), startingPath, filter, out);
                else try (FileSystem zip = FileSystems.newFileSystem(p)) { collect(zip.getPath("/"), pack.method_14463(), startingPath, filter, out); }
            } catch (IOException | RuntimeException ignored) {
                // A pack that is not a zip or folder of assets adds nothing.
            }
        }
        return out;
    }

    private static void collect(Path root, String packId, String startingPath, Predicate<class_2960> filter, Map<class_2960, class_3298> out) throws IOException {
        Path assets = root.resolve("assets");
        if (!Files.isDirectory(assets)) return;
        try (Stream<Path> namespaces = Files.list(assets)) {
            for (Path ns : (Iterable<Path>) namespaces::iterator) {
                Path start = ns.resolve(startingPath);
                if (!Files.isDirectory(start)) continue;
                try (Stream<Path> files = Files.walk(start)) {
                    for (Path f : (Iterable<Path>) files::iterator) {
                        if (!Files.isRegularFile(f)) continue;
                        String rel = ns.relativize(f).toString().replace('\\', '/');
                        class_2960 id = class_2960.method_12829(ns.getFileName().toString().replace("/", "") + ":" + rel);
                        if (id != null && filter.test(id)) out.put(id, new class_3298(packId, Files.readAllBytes(f)));
                    }
                }
            }
        }
    }
}
