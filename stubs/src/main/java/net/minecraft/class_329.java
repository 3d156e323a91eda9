// Stand-in for Minecraft's class_329 (the in-game HUD).
package net.minecraft;

public class class_329 {
    private final class_337 bossBarHud = new class_337();

    public class_337 method_1740() {
        return bossBarHud;
    }
}
