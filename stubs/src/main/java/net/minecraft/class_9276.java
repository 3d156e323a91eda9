// Stand-in for Minecraft's class_9276 (bundle contents component): the stacks inside a bundle.
package net.minecraft;

import java.util.List;
import java.util.stream.Stream;

public final class class_9276 {
    private final List<class_1799> items;

    public class_9276(List<class_1799> items) {
        this.items = List.copyOf(items);
    }

    public Stream<class_1799> method_59707() { return items.stream(); }
}
