// Stand-in for Minecraft's class_1268 (a hand).
package net.minecraft;

public enum class_1268 {
    field_5808, // main hand
    field_5810  // off hand
}
