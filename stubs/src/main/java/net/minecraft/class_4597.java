// Stand-in for Minecraft's class_4597 (vertex consumer provider).
package net.minecraft;

public interface class_4597 {
    /** The vertex consumer for a render layer. */
    class_4588 getBuffer(class_1921 layer);

    /** Stand-in for the immediate provider: hands out recording consumers; draw marks them drawn. */
    class class_4598 implements class_4597 {
        public final java.util.List<class_1921> layers = new java.util.ArrayList<>();
        public int draws;
        @Override public class_4588 getBuffer(class_1921 layer) { layers.add(layer); return new class_4588.Recording(); }
        public void method_22993() { draws++; }
    }
}
