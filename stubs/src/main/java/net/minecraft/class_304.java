// Stand-in for Minecraft's class_304 (a key binding): whether it is held, and presses not yet handled.
package net.minecraft;

public class class_304 {
    private final String id;
    private boolean pressed;
    private int timesPressed;

    public class_304(String id, int code, String category) {
        this.id = id;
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

    public String method_1431() { return id; }
}
