// Stand-in for Minecraft's class_1799 (item stack): an item, a count and its data components.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public final class class_1799 {
    public static final class_1799 field_8037 = new class_1799((class_1935) null, 0);

    private final class_1792 item;
    private int count;
    private final Map<class_9331<?>, Object> components = new HashMap<>();

    public class_1799(class_1935 item) {
        this(item, 1);
    }

    /** A stack of an item, starting from the item's default components. */
    public class_1799(class_1935 item, int count) {
        this.item = item == null ? null : item.method_8389();
        this.count = count;
        if (this.item != null) components.putAll(this.item.defaults);
    }

    /** A stack as the game decodes one from the server: its item's entry, a count and the components it carries. */
    public class_1799(class_6880<class_1792> item, int count, class_9326 changes) {
        this(item.comp_349(), count);
        components.putAll(changes.changes);
    }

    public boolean method_7960() {
        return item == null || count <= 0;
    }

    public class_1792 method_7909() {
        return item;
    }

    /** True when this stack holds the given item. */
    public boolean method_31574(class_1792 item) {
        return !method_7960() && this.item == item;
    }

    public int method_7947() {
        return method_7960() ? 0 : count;
    }

    public void method_7939(int count) {
        this.count = count;
    }

    /** The custom name if one is set, else the item's name. */
    public class_2561 method_7964() {
        class_2561 custom = method_57824(class_9334.field_49631);
        if (custom != null) return custom;
        return item == null ? class_2561.method_43470("Air") : item.name();
    }

    @SuppressWarnings("unchecked")
    public <T> T method_57824(class_9331<? extends T> type) {
        return (T) components.get(type);
    }

    public <T> T method_57379(class_9331<? super T> type, T value) {
        @SuppressWarnings("unchecked")
        T old = (T) (value == null ? components.remove(type) : components.put(type, value));
        return old;
    }

    /** Whether the stack carries the component. */
    public boolean method_57826(class_9331<?> type) {
        return components.containsKey(type);
    }

    /** Damageable: the stack has a maximum damage. */
    public boolean method_7963() {
        return method_57826(class_9334.field_50072);
    }

    /** The tooltip lines: the name, then the lore; Fabric API's tooltip callback runs on them last. */
    public java.util.List<class_2561> method_7950(class_1792.class_9635 context, class_1657 player, class_1836 type) {
        java.util.List<class_2561> lines = new java.util.ArrayList<>();
        lines.add(method_7964());
        class_9290 lore = method_57824(class_9334.field_49632);
        if (lore != null) lines.addAll(lore.comp_2400());
        net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback.EVENT.invoker().getTooltip(this, context, type, lines);
        return lines;
    }

    /** Whether the stack shows the enchantment glint. */
    public boolean method_7958() {
        return false;
    }

    public class_1799 method_7972() {
        if (method_7960()) return field_8037;
        class_1799 copy = new class_1799(item, count);
        copy.components.clear();
        copy.components.putAll(components);
        return copy;
    }

    @Override public String toString() {
        return method_7960() ? "empty" : count + " " + item;
    }
}
