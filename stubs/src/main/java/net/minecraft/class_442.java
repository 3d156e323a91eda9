// Stand-in for Minecraft's class_442 (the title screen).
package net.minecraft;

public class class_442 extends class_437 {
    public class_442() {
        super(class_2561.method_43470("Title screen"));
    }
}
