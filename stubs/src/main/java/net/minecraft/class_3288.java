// Stand-in for Minecraft's class_3288 (a resource pack's profile): its id and, for a pack on disk, where it lies.
package net.minecraft;

import java.nio.file.Path;

public class class_3288 {
    private final String id;
    private final Path path;

    public class_3288(String id) { this(id, null); }

    public class_3288(String id, Path path) {
        this.id = id;
        this.path = path;
    }

    public String method_14463() { return id; }

    /** The pack's zip or folder, or null for a built-in pack. */
    public Path path() { return path; }
}
