package cody.bgplus.client.loot;

import cody.bgplus.client.config.ModConfig;

import java.util.HashSet;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1703;
import net.minecraft.class_1707;
import net.minecraft.class_1713;
import net.minecraft.class_1735;
import net.minecraft.class_310;
import net.minecraft.class_465;

/**
 * Chest transfer logic. Both directions are plain shift-click QUICK_MOVE events on real menu
 * slots. Slot-lock tidies route through the same events.
 */
@Environment(EnvType.CLIENT)
public final class ContainerLootActions {

    private ContainerLootActions() {}

    /* ------------------------------------------------------------------ */
    /*  Targeting                                                          */
    /* ------------------------------------------------------------------ */

    public static boolean isSupportedContainer(class_465<?> screen) {
        // Only generic chest menus qualify, and the title must equal a configured title exactly
        // (case-sensitive). A null screen or a null title gives false.
        if (screen == null || !(screen.method_17577() instanceof class_1707)) return false;
        String title = screen.method_25440() == null ? null : screen.method_25440().getString();
        if (title == null) return false;
        for (String t : ModConfig.get().lootContainerTitles) if (t.equals(title)) return true;
        return false;
    }

    private static boolean isPlayerSlot(class_1735 s, class_310 mc) {
        // A slot counts as the player's when it is backed by the player's own inventory object,
        // compared by identity. With no player, no slot counts.
        return mc.field_1724 != null && s.field_7871 == mc.field_1724.method_31548();
    }

    /**
     * True for a player-inventory slot whose logical slot is locked while the lock is enforced.
     * Every deposit path funnels through this one predicate, so an enforced lock slot is
     * never shift-clicked into a chest, no matter which button fired.
     */
    private static boolean isLockedSource(class_1735 slot, class_310 mc) {
        // The lock applies only to player slots, and only while the feature is both enabled and
        // enforced.
        if (!isPlayerSlot(slot, mc)) return false;
        if (!ModConfig.get().slotLockEnabled || !ModConfig.get().slotLockEnforced) return false;
        // Locks are keyed by slot.method_34266(), not by the menu index used for clicking.
        return SlotLockManager.isLocked(slot.method_34266());
    }

    /* ------------------------------------------------------------------ */
    /*  Loot: chest slots -> player                                        */
    /* ------------------------------------------------------------------ */

    /** Shift-clicks container slots into the player. Returns stacks moved. */
    public static int lootAll(class_465<?> screen, boolean useIgnoreList) {
        class_310 mc = class_310.method_1551();
        // No click can be sent without these. The method then returns 0 and touches nothing.
        if (mc.field_1761 == null || mc.field_1724 == null) return 0;
        class_1703 menu = screen.method_17577();
        int moved = 0;
        for (int i = 0; i < menu.field_7761.size(); i++) {
            class_1735 slot = menu.field_7761.get(i);
            // "moved" counts clicks issued. A click counts even if the stack could not fit in the
            // inventory.
            if (isPlayerSlot(slot, mc) || !slot.method_7681()) continue;
            if (useIgnoreList && LootIgnoreList.isIgnored(slot.method_7677())) continue;
            click(mc, menu, i);
            moved++;
        }
        // Looted items may have landed in locked slots; move foreign stacks back out.
        reconcileLocked(screen);
        return moved;
    }

    /**
     * Shift-clicks foreign stacks out of locked player slots.
     * Returns stacks moved.
     */
    public static int reconcileLocked(class_465<?> screen) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1761 == null || mc.field_1724 == null) return 0;
        if (!ModConfig.get().slotLockEnabled || !ModConfig.get().slotLockEnforced) return 0;
        // Nothing locked -> skip the whole menu walk.
        if (!SlotLockManager.anyLocked()) return 0;
        class_1703 menu = screen.method_17577();
        int moved = 0;
        for (int i = 0; i < menu.field_7761.size(); i++) {
            class_1735 slot = menu.field_7761.get(i);
            // isForeign, not isLocked: only stacks that don't belong in the locked slot move.
            if (isPlayerSlot(slot, mc) && slot.method_7681()
                    && SlotLockManager.isForeign(slot.method_34266(), slot.method_7677())) {
                click(mc, menu, i);
                moved++;
            }
        }
        return moved;
    }

    /* ------------------------------------------------------------------ */
    /*  Deposit: player -> chest slots                                     */
    /* ------------------------------------------------------------------ */

    /** Shift-clicks every player inventory stack into the chest (vanilla rules apply). */
    public static int depositAll(class_465<?> screen) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1761 == null || mc.field_1724 == null) return 0;
        class_1703 menu = screen.method_17577();
        boolean ignoreHotbar = ModConfig.get().lootDepositIgnoreHotbar;
        int total = menu.field_7761.size();
        int moved = 0;
        for (int i = 0; i < total; i++) {
            class_1735 slot = menu.field_7761.get(i);
            if (!isPlayerSlot(slot, mc) || !slot.method_7681()) continue;
            // Player-inventory slots fill the menu's tail; the hotbar is its last 9.
            if (ignoreHotbar && i >= total - 9) continue;
            // This runs after the hotbar check, so either rule alone is enough to keep a slot.
            if (isLockedSource(slot, mc)) continue; // enforced lock wins over Deposit All
            click(mc, menu, i);
            moved++;
        }
        return moved;
    }

    /** Shift-clicks only stacks whose item already exists in the chest. */
    public static int depositMatching(class_465<?> screen) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1761 == null || mc.field_1724 == null) return 0;
        class_1703 menu = screen.method_17577();
        // Same (base id + BGI subtype) notion the ignore list uses, so custom items match
        // only other custom items of the same subtype.
        Set<String> inContainer = new HashSet<>();
        // The set is built before any click, so only items already in the chest count as matches.
        // Deposits made in the second loop never widen it.
        for (class_1735 slot : menu.field_7761) {
            if (isPlayerSlot(slot, mc) || !slot.method_7681()) continue;
            inContainer.add(LootIgnoreList.uniqueId(slot.method_7677()));
        }
        boolean ignoreHotbar = ModConfig.get().lootDepositIgnoreHotbar;
        int total = menu.field_7761.size();
        int moved = 0;
        for (int i = 0; i < total; i++) {
            class_1735 slot = menu.field_7761.get(i);
            if (ignoreHotbar && i >= total - 9) continue;
            if (isPlayerSlot(slot, mc) && slot.method_7681() && !isLockedSource(slot, mc)
                    && inContainer.contains(LootIgnoreList.uniqueId(slot.method_7677()))) {
                click(mc, menu, i);
                moved++;
            }
        }
        return moved;
    }

    private static void click(class_310 mc, class_1703 menu, int slotNum) {
        // Button 0 with QUICK_MOVE acts as a shift-left-click. slotNum is the menu index, not the
        // inventory index.
        mc.field_1761.method_2906(menu.field_7763, slotNum, 0, class_1713.field_7794, mc.field_1724);
    }
}
