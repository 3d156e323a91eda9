// Stand-in for Minecraft's class_304 (a key binding): its bound key, whether it is held, and presses not yet handled.
package net.minecraft;

public class class_304 {
    private final String id;
    private final String category;
    private class_3675.class_306 boundKey;
    private boolean pressed;
    private int timesPressed;
    /** Every key binding made, the game's and the mods' (the Controls screen lists them all). */
    public static final java.util.List<class_304> ALL = new java.util.concurrent.CopyOnWriteArrayList<>();

    public class_304(String id, int code, String category) {
        this(id, class_3675.class_307.field_1668, code, category);
    }

    public class_304(String id, class_3675.class_307 type, int code, String category) {
        this.id = id;
        this.category = category;
        this.boundKey = new class_3675.class_306(type, code);
        ALL.add(this);
    }

    /** True while the key is held. */
    public boolean method_1434() { return pressed; }

    /** Holds or releases the key; holding it counts one press. */
    public void method_23481(boolean pressed) {
        if (pressed && !this.pressed) timesPressed++;
        this.pressed = pressed;
    }

    /** True once for each press not yet handled. */
    public boolean method_1436() {
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }

    /** True when no key is bound. */
    public boolean method_1415() { return boundKey.method_1444() == -1; }

    /** True when a keyboard event is this binding's key. */
    public boolean method_1417(int keyCode, int scanCode) {
        return boundKey.method_1442() == class_3675.class_307.field_1668 && keyCode != -1 && boundKey.method_1444() == keyCode;
    }

    /** Binds another key (the host's key settings). */
    public void method_1422(class_3675.class_306 key) { this.boundKey = key; }

    public class_3675.class_306 boundKey() { return boundKey; }

    public String method_1431() { return id; }

    /** The bound key's name as shown to the player. */
    public class_2561 method_16007() {
        int c = boundKey.method_1444();
        String name = c == -1 ? "Not bound" : c >= 32 && c < 127 ? String.valueOf((char) c) : "key " + c;
        return class_2561.method_43470(name);
    }

    public String method_1423() { return category; }
}
