// Stand-in for Minecraft's class_2558 (a text click event): an action and its value.
package net.minecraft;

public record class_2558(class_2559 action, String value) {
    public enum class_2559 { field_11749, field_11750, field_11745, field_21462 }
}
