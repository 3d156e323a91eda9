// Stand-in for Minecraft's class_3264 (resource type: client assets or server data).
package net.minecraft;

public enum class_3264 {
    field_14188, field_14190
}
