// Stand-in for Minecraft's class_3283 (the resource pack manager): the selected packs.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class class_3283 {
    /** Selected packs, in order. */
    public final List<class_3288> selected = new ArrayList<>();

    public Collection<class_3288> method_14444() { return selected; }
}
