// Stand-in for Minecraft's class_9326 (component changes): the data components a stack arrives with from the server.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public final class class_9326 {
    /** Each component set, in the order given. */
    public final Map<class_9331<?>, Object> changes = new LinkedHashMap<>();

    /** Sets a component; returns these changes. */
    public <T> class_9326 with(class_9331<? super T> type, T value) {
        changes.put(type, value);
        return this;
    }
}
