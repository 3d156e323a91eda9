// Stand-in for Minecraft's class_1703 (a menu): its slots and sync id; a shift-click moves a stack across.
package net.minecraft;

public abstract class class_1703 {
    public final class_2371<class_1735> field_7761 = new class_2371<>();
    public final int field_7763;

    protected class_1703(int syncId) {
        this.field_7763 = syncId;
    }

    protected class_1735 method_7621(class_1735 slot) {
        slot.field_7874 = field_7761.size();
        field_7761.add(slot);
        return slot;
    }

    /** Every slot's stack, in slot order. */
    public class_2371<class_1799> method_7602() {
        class_2371<class_1799> out = new class_2371<>();
        for (class_1735 slot : field_7761) out.add(slot.method_7677());
        return out;
    }

    /** Shift-click: moves the slot's stack into the other part of the menu, filling like stacks first. */
    public void quickMove(int slotIndex) {
        class_1735 from = field_7761.get(slotIndex);
        class_1799 stack = from.method_7677();
        if (stack.method_7960()) return;
        for (int pass = 0; pass < 2 && !stack.method_7960(); pass++) {
            for (class_1735 to : field_7761) {
                if (to.field_7871 == from.field_7871 || stack.method_7960()) continue;
                class_1799 there = to.method_7677();
                if (pass == 0 && !there.method_7960() && there.method_7909() == stack.method_7909()) {
                    int move = Math.min(64 - there.method_7947(), stack.method_7947());
                    there.method_7939(there.method_7947() + move);
                    stack.method_7939(stack.method_7947() - move);
                } else if (pass == 1 && there.method_7960()) {
                    to.method_7673(stack);
                    stack = class_1799.field_8037;
                }
            }
        }
        from.method_7673(stack.method_7960() ? class_1799.field_8037 : stack);
    }
}
