// Stand-in for Minecraft's class_329 (the in-game HUD).
package net.minecraft;

public class class_329 {
    private final class_337 bossBarHud = new class_337();
    private final class_338 chatHud = new class_338();
    private int ticks;

    /** The chat box. */
    public class_338 method_1743() {
        return chatHud;
    }

    /** HUD ticks so far. */
    public int method_1738() {
        return ticks;
    }

    public class_337 method_1740() {
        return bossBarHud;
    }

    private final class_355 playerListHud = new class_355();

    /** The tab list. */
    public class_355 method_1750() {
        return playerListHud;
    }
}
