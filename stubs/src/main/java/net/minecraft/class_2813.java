// Stand-in for Minecraft's class_2813 (packet: a click in a container window).
package net.minecraft;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

public record class_2813(int syncId, int revision, int slot, int button, class_1713 action, class_1799 stack,
                         Int2ObjectMap<class_1799> modified) implements class_2596 {
}
