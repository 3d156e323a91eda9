// Stand-in for Minecraft's class_4588 (a vertex consumer): the calls chain; Recording counts vertices.
package net.minecraft;

public interface class_4588 {
    /**
     * This is abstract here; in the game it is a default method that transforms the point by the
     * entry's position matrix.
     */
    class_4588 method_56824(class_4587.class_4665 entry, float x, float y, float z);
    class_4588 method_22915(float r, float g, float b, float a);
    class_4588 method_1336(int r, int g, int b, int a);
    class_4588 method_22913(float u, float v);
    class_4588 method_22922(int overlay);
    class_4588 method_60803(int light);
    class_4588 method_60831(class_4587.class_4665 entry, float nx, float ny, float nz);

    /** Holds how many vertices it was given; draws nothing. */
    class Recording implements class_4588 {
        public int vertices;
        @Override public class_4588 method_56824(class_4587.class_4665 entry, float x, float y, float z) { vertices++; return this; }
        @Override public class_4588 method_22915(float r, float g, float b, float a) { return this; }
        @Override public class_4588 method_1336(int r, int g, int b, int a) { return this; }
        @Override public class_4588 method_22913(float u, float v) { return this; }
        @Override public class_4588 method_22922(int overlay) { return this; }
        @Override public class_4588 method_60803(int light) { return this; }
        @Override public class_4588 method_60831(class_4587.class_4665 entry, float nx, float ny, float nz) { return this; }
    }
}
