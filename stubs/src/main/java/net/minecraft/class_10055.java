// Stand-in for Minecraft's class_10055 (a player's render state): its name tag text.
package net.minecraft;

public class class_10055 extends class_10042 {
    public class_2561 field_53337;
}
