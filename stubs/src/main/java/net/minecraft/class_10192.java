// Stand-in for Minecraft's class_10192 (the equippable component): slot, sound, asset and flags.
package net.minecraft;

import java.util.Optional;
import java.util.Set;

public record class_10192(class_1304 comp_3174, class_6880<class_3414> comp_3175, Optional<class_5321<class_10394>> comp_3176,
                          Optional<class_2960> comp_3306, Optional<Set<class_2960>> comp_3177, boolean comp_3178,
                          boolean comp_3213, boolean comp_3214) {
}
