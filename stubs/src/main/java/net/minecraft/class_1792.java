// Stand-in for Minecraft's class_1792 (item type). Its display name is the id's path in title case; it carries the
// default components a stack of it starts with: armour's equippable slot, a damageable item's max damage.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class class_1792 implements class_1935 {
    /** The game's durability by material: tools and swords, then armour (times the piece's factor). */
    private static final Map<String, Integer> TOOL_DURABILITY = Map.of("wooden", 59, "stone", 131, "iron", 250, "golden", 32, "diamond", 1561, "netherite", 2031);
    private static final Map<String, Integer> ARMOR_DURABILITY = Map.of("leather", 5, "chainmail", 15, "iron", 15, "golden", 7, "diamond", 33, "netherite", 37, "turtle", 25);
    private static final class_2960 EQUIP_GENERIC = class_2960.method_60654("minecraft:item.armor.equip_generic");
    private static final class_6880<class_3414> EQUIP_SOUND = new class_6880.class_6883<>(EQUIP_GENERIC, new class_3414(EQUIP_GENERIC));

    private final class_2960 id;
    /** The components a stack of this item starts with. */
    final Map<class_9331<?>, Object> defaults = new HashMap<>();

    public class_1792(class_2960 id) {
        this.id = id;
        String path = id.method_12832(), material = path.substring(0, Math.max(path.indexOf('_'), 0));
        class_1304 slot = path.endsWith("_helmet") ? class_1304.field_6169 : path.endsWith("_chestplate") ? class_1304.field_6174
                : path.endsWith("_leggings") ? class_1304.field_6172 : path.endsWith("_boots") ? class_1304.field_6166 : null;
        Integer maxDamage = Map.of("bow", 384, "crossbow", 465, "fishing_rod", 64).get(path);
        if (slot != null) {
            defaults.put(class_9334.field_54196, new class_10192(slot, EQUIP_SOUND, Optional.empty(), Optional.empty(), Optional.empty(), true, true, true));
            Integer durability = ARMOR_DURABILITY.get(material);
            if (durability != null) maxDamage = durability * (slot == class_1304.field_6169 ? 11 : slot == class_1304.field_6174 ? 16 : slot == class_1304.field_6172 ? 15 : 13);
        } else if (path.matches(".+_(sword|pickaxe|axe|shovel|hoe)")) {
            maxDamage = TOOL_DURABILITY.get(material);
        }
        if (maxDamage != null) defaults.put(class_9334.field_50072, maxDamage);
    }

    @Override public class_1792 method_8389() { return this; }

    /** The display name, e.g. "Wheat Seeds" for minecraft:wheat_seeds. */
    public class_2561 name() {
        StringBuilder sb = new StringBuilder();
        for (String w : id.method_12832().split("[_/]")) {
            if (w.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        }
        return class_2561.method_43470(sb.toString());
    }

    /** Stand-in for the item tooltip context (class_1792.class_9635). */
    public interface class_9635 {
        class_9635 field_51353 = new class_9635() {};
    }

    @Override public String toString() { return id.toString(); }
}
