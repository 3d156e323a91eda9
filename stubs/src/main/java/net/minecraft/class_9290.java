// Stand-in for Minecraft's class_9290 (lore component): an item's lore lines.
package net.minecraft;

import java.util.List;

public record class_9290(List<class_2561> comp_2400) {
}
