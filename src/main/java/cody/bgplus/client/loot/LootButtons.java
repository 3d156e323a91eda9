/*
 * Hooks every container screen as it opens and, while ServerGuard allows it, wires chest menus
 * into the loot features. Menus whose title is in the configured list get the buttons, the loot
 * and deposit keys and an optional one-time tidy of locked slots. Other chest menus get only the
 * add-container key, so their title can be added to that list. Button presses and keys both call
 * ContainerLootActions, then report the moved-stack count to the player through run and msg.
 * lockButton is static state that addButtons resets and toggleLockAll relabels. Config changes are
 * saved as soon as they are made.
 */
package cody.bgplus.client.loot;

import cody.bgplus.client.BlockgamePlusClient;
import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.gui.ScaledFlatButton;
import cody.bgplus.client.mixin.AbstractContainerScreenAccessor;

import java.util.List;

import me.shedaniel.autoconfig.AutoConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.class_1707;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_339;
import net.minecraft.class_465;

/**
 * Adds loot buttons + keybinds to supported chest menus, and the add-container key to the other
 * chest menus. Gated by ServerGuard.
 *
 * Buttons can be toggled individually and positioned/scaled from the config, and
 * "Lock Slots" toggles the enforced slot lock inline.
 */
@Environment(EnvType.CLIENT)
public final class LootButtons {

    /** Kept so the Lock Slots button can relabel itself. */
    private static ScaledFlatButton lockButton;

    private LootButtons() {}

    public static void register() {
        // Loading here, before any screen opens, means ensure() inside LootIgnoreList finds the
        // list already loaded and a Loot Some click never triggers the first disk read.
        LootIgnoreList.load();
        ScreenEvents.AFTER_INIT.register((client, screen, w, h) -> {
            if (!(screen instanceof class_465<?> cs)) return;
            if (!ServerGuard.isAllowed()) return;
            // allowKeyPress listeners consume a key by returning false. For unsupported menus the
            // key must match the add-container key before handleKey runs, so the loot and deposit
            // keys never act on a chest that isn't in the title list.
            if (!ContainerLootActions.isSupportedContainer(cs)) {
                // A chest menu not yet supported takes only the add-container key, so its title can be added.
                if (cs.method_17577() instanceof class_1707)
                    ScreenKeyboardEvents.allowKeyPress(screen).register((active, key, scancode, mods) ->
                            !(matches(BlockgamePlusClient.lootAddContainerKey, key, scancode) && handleKey(cs, key, scancode)));
                return;
            }

            if (ModConfig.get().lootButtonsEnabled) {
                addButtons(cs);
                // Deferred so buttons added by other listeners are already present.
                client.execute(() -> suppressCompanionButtons(cs));
            }

            // The negation consumes exactly the keys handleKey acted on, so normal screen key
            // handling doesn't also receive them.
            ScreenKeyboardEvents.allowKeyPress(screen).register((active, key, scancode, mods) ->
                    !handleKey(cs, key, scancode));

            // Opt-in: tidy locked slots once, a few ticks after the screen opens.
            if (ModConfig.get().slotLockEnabled && ModConfig.get().slotLockAutoTidy) {
                // Single-element arrays give this listener mutable per-screen state, since the
                // lambda can only capture effectively final locals.
                boolean[] done = {false};
                int[] ticks = {0};
                ScreenEvents.afterTick(screen).register(sc -> {
                    if (done[0]) return;
                    // The counter reaches 3 on the third tick after init, when the tidy runs once;
                    // done then blocks every later tick.
                    if (++ticks[0] < 3) return;
                    done[0] = true;
                    // Enforcement is read again at fire time because the Lock button may have
                    // flipped it during those ticks.
                    if (ModConfig.get().slotLockEnforced) ContainerLootActions.reconcileLocked(cs);
                });
            }
        });
    }

    /** Removes the buttons another loot-all mod adds to the same screen. */
    private static void suppressCompanionButtons(class_465<?> cs) {
        // Any failure while removing the other widgets is swallowed, so screen setup carries on
        // with only our buttons.
        try {
            Screens.getButtons(cs)
                    .removeIf(widget -> widget != null && widget.getClass().getName().startsWith("tubs.bglootall"));
        } catch (Throwable ignored) {
        }
    }

    private static void addButtons(class_465<?> cs) {
        List<class_339> buttons = Screens.getButtons(cs);

        ModConfig cfg = ModConfig.get();
        class_327 font = class_310.method_1551().field_1772;
        AbstractContainerScreenAccessor acc = (AbstractContainerScreenAccessor) cs;
        int left = acc.bgplus$leftPos(), top = acc.bgplus$topPos();
        boolean large = isLargeChest(cs);
        // Cleared first, so if the Lock button is disabled no button from an earlier screen is
        // kept for relabelling.
        lockButton = null;
        for (int i = 0; i < LootButtonLayout.COUNT; i++) {
            if (!LootButtonLayout.enabled(cfg, i)) continue;
            int[] b = LootButtonLayout.bounds(i, left, top, cfg, font, large);
            // Keep the button on screen.
            int bx = Math.max(0, Math.min(cs.field_22789 - b[2], b[0]));
            int by = Math.max(0, Math.min(cs.field_22790 - b[3], b[1]));
            int bw = b[2], bh = b[3];
            // The press lambda needs an effectively final copy of the loop index.
            int idx = i;
            ScaledFlatButton btn = new ScaledFlatButton(bx, by, bw, bh,
                    LootButtonLayout.scale(cfg, i, large),
                    class_2561.method_43470(LootButtonLayout.label(i, cfg)),
                    b2 -> onPress(cs, idx));

            buttons.add(btn);
            if (i == LootButtonLayout.LOCK) lockButton = btn;
        }
    }

    /** Whether this open chest is the double-wide variant. */
    private static boolean isLargeChest(class_465<?> cs) {
        // A value of 4 or more from method_17388 selects the large position and scale arrays in
        // LootButtonLayout.
        return cs.method_17577() instanceof class_1707 chest && chest.method_17388() >= 4;
    }

    private static void onPress(class_465<?> cs, int idx) {
        switch (idx) {
            // Loot All and Loot Some differ only in whether the ignore list filters the chest
            // slots.
            case LootButtonLayout.LOOT_ALL -> run("Looted", ContainerLootActions.lootAll(cs, false));
            case LootButtonLayout.LOOT_SOME -> run("Looted", ContainerLootActions.lootAll(cs, true));
            case LootButtonLayout.DEPOSIT_ALL -> run("Deposited", ContainerLootActions.depositAll(cs));
            case LootButtonLayout.DEPOSIT_MATCH -> run("Deposited", ContainerLootActions.depositMatching(cs));
            case LootButtonLayout.LOCK -> toggleLockAll(cs);
            default -> {}
        }
    }

    // ------------------------------------------------------------------
    // Lock Slots — the button face for the enforced slot lock.
    // ------------------------------------------------------------------

    /** Flips the enforced slot lock from the chest and tidies locked slots when enabling. */
    private static void toggleLockAll(class_465<?> cs) {
        ModConfig cfg = ModConfig.get();
        // The flip is saved at once, so the lock state persists after the screen closes.
        cfg.slotLockEnforced = !cfg.slotLockEnforced;
        AutoConfig.getConfigHolder(ModConfig.class).save();
        if (lockButton != null) {
            // label() reads the value that was just flipped, so the caption shows the next action:
            // "Unlock Slots" while enforced.
            lockButton.method_25355(class_2561.method_43470(
                    LootButtonLayout.label(LootButtonLayout.LOCK, cfg)));
        }
        // Only turning the lock on tidies the slots. Turning it off leaves the inventory
        // untouched.
        if (cfg.slotLockEnforced) {
            ContainerLootActions.reconcileLocked(cs);
        }
    }

    /**
     * Keys are tested in a fixed order and the first match wins. The loot and deposit keys work
     * only when their button toggles are on, while the add-container and ignore keys always work.
     * It returns true when the key was consumed.
     */
    private static boolean handleKey(class_465<?> cs, int key, int scancode) {
        AbstractContainerScreenAccessor acc = (AbstractContainerScreenAccessor) cs;
        ModConfig cfg = ModConfig.get();

        if (cfg.lootAllEnabled && matches(BlockgamePlusClient.lootAllKey, key, scancode)) {
            run("Looted", ContainerLootActions.lootAll(cs, false));
            return true;
        }
        if (cfg.lootSomeEnabled && matches(BlockgamePlusClient.lootSomeKey, key, scancode)) {
            run("Looted", ContainerLootActions.lootAll(cs, true));
            return true;
        }
        if (cfg.depositAllEnabled && matches(BlockgamePlusClient.depositAllKey, key, scancode)) {
            run("Deposited", ContainerLootActions.depositAll(cs));
            return true;
        }
        if (cfg.depositMatchingEnabled && matches(BlockgamePlusClient.depositMatchingKey, key, scancode)) {
            run("Deposited", ContainerLootActions.depositMatching(cs));
            return true;
        }
        if (matches(BlockgamePlusClient.lootAddContainerKey, key, scancode)) {
            String title = cs.method_25440() == null ? "" : cs.method_25440().getString();
            // A missing or blank title changes nothing, but the key is still consumed below.
            if (!title.isBlank()) {
                List<String> titles = cfg.lootContainerTitles;
                boolean added;
                // Pressing the key again removes the title. Buttons are built only at init, so
                // either change shows after reopening the chest.
                if (titles.contains(title)) {
                    titles.remove(title);
                    added = false;
                } else {
                    titles.add(title);
                    added = true;
                }
                AutoConfig.getConfigHolder(ModConfig.class).save();
                msg(added
                        ? "§aAdded \"" + title + "\" to loot-button containers. §7(reopen to see buttons)"
                        : "§e\"" + title + "\" removed from loot-button containers.");
            }
            return true;
        }
        if (matches(BlockgamePlusClient.lootIgnoreToggleKey, key, scancode)) {
            // The hovered slot may belong to the chest or the player, and either kind of stack can
            // be toggled.
            class_1735 hovered = acc.bgplus$hoveredSlot();
            if (hovered != null && hovered.method_7681()) {
                class_1799 stack = hovered.method_7677();
                boolean nowIgnored = LootIgnoreList.toggle(stack);
                msg((nowIgnored ? "§eIgnoring " : "§aNo longer ignoring ")
                        + stack.method_7964().getString()
                        + (nowIgnored ? " §7(Loot Some skips it)" : ""));
            } else {
                msg("§7Hover an item in the chest, then press the key to toggle it for Loot Some.");
            }
            return true;
        }
        return false;
    }

    private static boolean matches(class_304 km, int key, int scancode) {
        // A null keybind, or one for which method_1415 is true, never matches a key.
        return km != null && !km.method_1415() && km.method_1417(key, scancode);
    }

    private static void run(String verb, int moved) {
        // Zero or a negative count gives "Nothing to move.". Otherwise 1 gives "stack" and 2 gives
        // "stacks".
        if (moved <= 0) { msg("§7Nothing to move."); return; }
        msg("§e" + verb + " §f" + moved + "§e stack" + (moved == 1 ? "" : "s") + ".");
    }

    private static void msg(String s) {
        class_310 mc = class_310.method_1551();
        // Messages are dropped when there is no player.
        if (mc.field_1724 != null) {
            mc.field_1724.method_7353(class_2561.method_43470(s), true);
        }
    }
}
