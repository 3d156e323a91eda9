package cody.bgplus.client.loot;

import cody.bgplus.client.BlockgamePlusClient;
import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.mixin.AbstractContainerScreenAccessor;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4587;
import net.minecraft.class_465;

/**
 * Slot Lock:
 *
 *   1. Hover one of YOUR main inventory slots and press the slot-lock keybind
 *      to lock or unlock it.
 *   2. A lock binds the item currently in the slot, or reserves the slot as
 *      empty if nothing is in it.
 *   3. Locked slots get a small gold outline + a tiny padlock, nothing more.
 *   4. When a locked slot's item is removed the slot shows the LOCKED ITEM as a
 *      ghost so you can see what belongs there — like a reserved slot.
 */
@Environment(EnvType.CLIENT)
public final class SlotLockFeature {

    /**
     * Alpha byte FF makes the outline fully opaque over the slot.
     */
    private static final int LOCK_GOLD = 0xFFFFC400;

    private SlotLockFeature() {}

    public static void register() {
        // Locks load once here; later accessors only reload if this never ran.
        SlotLockManager.load();

        // Listeners are attached inside AFTER_INIT, so every container screen that opens gets its
        // own key and render hooks.
        ScreenEvents.AFTER_INIT.register((client, screen, w, h) -> {
            // Only container screens have slots to hover or badge, so other screens get no
            // listeners.
            if (!(screen instanceof class_465<?> cs)) return;

            // Slot-lock keybind -> lock/unlock the slot the cursor is over.
            ScreenKeyboardEvents.allowKeyPress(screen).register((scr, key, scancode, mods) -> {
                // Returning true passes the key on unchanged when the feature is off or the server
                // is not allowed.
                if (!ModConfig.get().slotLockEnabled || !ServerGuard.isAllowed()) return true;
                class_304 km = BlockgamePlusClient.slotLockToggleKey;
                // The keybind field can be null, and the null check keeps a keypress from failing
                // before it is set.
                if (km != null && !km.method_1415() && km.method_1417(key, scancode)) {
                    toggleHovered(cs);
                    return false; // consume so it doesn't trigger other bindings
                }
                return true;
            });

            // QoL: badge locked slots with a tiny lock + ghost + outline.
            ScreenEvents.afterRender(screen).register((scr, ctx, mx, my, td) -> {
                if (!ModConfig.get().slotLockEnabled || !SlotLockManager.anyLocked()) return;
                if (!ServerGuard.isAllowed()) return;
                renderBadges(cs, ctx);
            });
        });
    }

    /** Toggle the lock on the main-inventory slot the cursor is hovering. */
    private static void toggleHovered(class_465<?> cs) {
        class_310 mc = class_310.method_1551();
        // Without a player there is no inventory to compare slot owners against.
        if (mc.field_1724 == null) return;
        class_1735 s = ((AbstractContainerScreenAccessor) cs).bgplus$hoveredSlot();
        // Slots belonging to the open container are refused even when their index would fit,
        // because only the player's own inventory can be locked.
        if (s == null || s.field_7871 != mc.field_1724.method_31548()) {
            chat("§7Hover one of your own inventory slots, then press the lock key.");
            return;
        }
        // This is the index inside the player inventory, not the screen's slot number, so a lock
        // follows the slot across every screen that shows the inventory.
        int idx = s.method_34266();
        // Only indices 0 to 35 are accepted; any higher inventory index is refused.
        if (idx < 0 || idx > 35) {
            chat("§7Only main inventory slots can be locked.");
            return;
        }
        // The stack in the slot right now decides whether the lock binds an item or reserves an
        // empty slot.
        SlotLockManager.toggle(idx, s.method_7677());
    }

    /** Gold outline, tiny padlock, and a ghost of the locked item in empty slots. */
    private static void renderBadges(class_465<?> cs, class_332 ctx) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        AbstractContainerScreenAccessor acc = (AbstractContainerScreenAccessor) cs;
        // Slot positions are relative to the screen background, so leftPos and topPos are added to
        // get screen coordinates.
        int left = acc.bgplus$leftPos();
        int top = acc.bgplus$topPos();

        // A screen can list container slots next to the player's, so the owner check below filters
        // them out.
        for (class_1735 s : cs.method_17577().field_7761) {
            if (s.field_7871 != mc.field_1724.method_31548()) continue;
            int idx = s.method_34266();
            if (!SlotLockManager.isLocked(idx)) continue;
            int x = left + s.field_7873, y = top + s.field_7872;

            // Slot emptied -> show the locked item as a ghost so you can see
            // what belongs there, like a reserved slot.
            SlotLockManager.Entry e = SlotLockManager.entry(idx);
            // Only item-bound locks get a ghost; an empty reservation (item "") shows just the
            // outline and padlock.
            if (s.method_7677().method_7960() && e != null && !e.item.isEmpty()) {
                class_1799 ghost = SlotLockManager.ghostFor(idx);
                // ghostFor returns an empty stack when the stored id no longer resolves, and then
                // nothing is drawn.
                if (!ghost.method_7960()) {
                    ctx.method_51445(ghost, x, y);
                    // Dim it so it reads as a "reserved" placeholder, not a real item.
                    ctx.method_25294(x, y, x + 16, y + 16, 0x90101014);
                }
            }

            class_4587 pose = ctx.method_51448();
            // The push is paired with the pop below so the z lift does not shift anything rendered
            // after the badges.
            pose.method_22903();
            pose.method_46416(0.0F, 0.0F, 250.0F); // above the item
            drawOutline(ctx, x, y);
            // With a 7x8 padlock at x+9, y+9, it spans x+9..x+16 and y+9..y+17, overlapping the
            // bottom outline row by one pixel.
            drawPadlock(ctx, x + 16 - 7, y + 16 - 7); // bottom-right corner
            pose.method_22909();
        }
    }

    /** 1px gold outline so locked slots are obvious. */
    private static void drawOutline(class_332 ctx, int x, int y) {
        // Top and bottom run 18 px, from x-1 to x+17, so they fill the corners; left and right
        // only span y to y+16.
        ctx.method_25294(x - 1, y - 1, x + 17, y, LOCK_GOLD);          // top
        ctx.method_25294(x - 1, y + 16, x + 17, y + 17, LOCK_GOLD);    // bottom
        ctx.method_25294(x - 1, y, x, y + 16, LOCK_GOLD);              // left
        ctx.method_25294(x + 16, y, x + 17, y + 16, LOCK_GOLD);        // right
    }

    /** Tiny pixel padlock (7x8): dark shackle, gold body, dark keyhole. */
    private static void drawPadlock(class_332 ctx, int bx, int by) {
        int gold = 0xFFFFD24A;
        int dark = 0xFF1A1306;
        ctx.method_25294(bx + 1, by, bx + 6, by + 1, dark);    // shackle top
        ctx.method_25294(bx + 1, by, bx + 2, by + 3, dark);    // shackle left
        ctx.method_25294(bx + 5, by, bx + 6, by + 3, dark);    // shackle right
        ctx.method_25294(bx, by + 3, bx + 7, by + 8, gold);    // body
        // Drawn after the body so the dark row overwrites the body's first row.
        ctx.method_25294(bx, by + 3, bx + 7, by + 4, dark);    // body top edge
        ctx.method_25294(bx + 3, by + 5, bx + 4, by + 7, dark); // keyhole
    }

    private static void chat(String msg) {
        class_310 mc = class_310.method_1551();
        // Messages are dropped silently when there is no player.
        if (mc.field_1724 != null) mc.field_1724.method_7353(class_2561.method_43470(msg), false);
    }
}
