// Stand-in for Minecraft's class_309 (the keyboard): keeps the clipboard text.
package net.minecraft;

public class class_309 {
    private String clipboard = "";

    /** Puts text on the clipboard. */
    public void method_1455(String text) {
        clipboard = text == null ? "" : text;
        System.out.println("[clipboard] " + clipboard);
    }

    /** The clipboard's text. */
    public String method_1460() {
        return clipboard;
    }
}
