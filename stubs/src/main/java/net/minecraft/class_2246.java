// Stand-in for Minecraft's class_2246 (the blocks): those the code names.
package net.minecraft;

public final class class_2246 {
    private class_2246() {}

    public static final class_2248 field_10124 = new class_2248("air", true);
    public static final class_2248 field_10340 = new class_2248("stone", false);
    public static final class_2248 field_10504 = new class_2248("bookshelf", false);
    public static final class_2248 field_40276 = new class_2248("chiseled_bookshelf", false);
    public static final class_2248 field_23874 = new class_2248("chain", false);
    public static final class_2248 field_10552 = new class_2248("redstone_wire", false);
    public static final class_2248 field_10034 = new class_2281("chest");
    public static final class_2248 field_10603 = new class_2480("shulker_box");
    public static final class_2248 field_10535 = new class_2248("anvil", false);
    public static final class_2248 field_10105 = new class_2248("chipped_anvil", false);
    public static final class_2248 field_10414 = new class_2248("damaged_anvil", false);
    public static final class_2248 field_10205 = new class_2248("gold_block", false);
    public static final class_2248 field_16329 = new class_2248("smithing_table", false);

    /** The block a vanilla id names: one of the above, else a new solid block. */
    static class_2248 vanilla(class_2960 id) {
        for (java.lang.reflect.Field f : class_2246.class.getFields()) {
            try {
                if (f.get(null).toString().equals(id.toString())) return (class_2248) f.get(null);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        // The game's block list has no such lookup. Here an id matching none of these fields gets
        // a new solid block, made afresh on every call.
        return new class_2248(id.method_12832(), false);
    }
}
