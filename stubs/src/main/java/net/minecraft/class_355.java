// Stand-in for Minecraft's class_355 (the tab list HUD): its header and footer.
package net.minecraft;

public class class_355 {
    private class_2561 footer;

    public void method_1924(class_2561 footer) {
        this.footer = footer;
    }
}
