// Stand-in for Minecraft's class_408 (the chat screen).
package net.minecraft;

public class class_408 extends class_437 {
    /**
     * The starting text is ignored; the game's chat screen puts it in the input field.
     */
    public class_408(String originalChatText) {
        super(class_2561.method_43470("Chat screen"));
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        return super.method_25402(mouseX, mouseY, button);
    }
}
