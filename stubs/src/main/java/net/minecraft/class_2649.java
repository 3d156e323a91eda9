// Stand-in for Minecraft's class_2649 (container-content packet): every slot's stack of one menu.
package net.minecraft;

import java.util.List;

public class class_2649 {
    private final int syncId;
    private final List<class_1799> contents;

    public class_2649(int syncId, List<class_1799> contents) {
        this.syncId = syncId;
        this.contents = contents;
    }

    public int method_11440() { return syncId; }

    public List<class_1799> method_11441() { return contents; }
}
