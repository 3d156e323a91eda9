/*
 * Tests the item tooltip additions by building gear stacks that carry a bgi JSON byte payload plus
 * lore, rendering their tooltips and reading back the lines. Rendering a stack's tooltip also
 * feeds TooltipItemDB. Later stacks with the same ITEM_ID and REVISION_ID are then shown as a roll
 * position between the learned extremes. Each test starts with a player and an overworld.
 * Afterwards the saved panel key is restored, held keys are cleared and the player and world are
 * removed.
 */
package cody.bgplus.client.tooltips;

import static org.junit.jupiter.api.Assertions.*;

import cody.bgplus.TestEnv;
import cody.bgplus.client.community.CommunityClient;
import cody.bgplus.client.config.ModConfig;

import java.nio.charset.StandardCharsets;
import java.util.List;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_2479;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import net.minecraft.class_5321;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.class_7923;
import net.minecraft.class_9279;
import net.minecraft.class_9290;
import net.minecraft.class_9334;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Roll chips, the details panel, the compare panel and roll learning, through the item tooltip. */
class ItemTooltipsTest {
    private static final class_310 mc = class_310.method_1551();
    /**
     * Holds the configured panel key so a test that changes it cannot affect the next one.
     */
    private ModConfig.TooltipKey panelKey;

    @BeforeAll
    static void register() {
        TestEnv.init();
        ItemTooltips.register();
    }

    @BeforeEach
    void inWorld() {
        panelKey = ModConfig.get().tooltipPanelKey;
        mc.field_1724 = new class_746();
        mc.field_1687 = new class_638(class_5321.method_29179(class_5321.method_29180(class_2960.method_60654("minecraft:dimension")),
                class_2960.method_60654("minecraft:overworld")));
    }

    @AfterEach
    void restore() {
        ModConfig.get().tooltipPanelKey = panelKey;
        class_3675.pressedKeys.clear();
        mc.field_1724 = null;
        mc.field_1687 = null;
    }

    /** A BGI gear piece: bgi bytes as the server sends them, and its lore. */
    static class_1799 gear(String itemId, String name, double attack, String... extraLore) {
        class_1799 s = new class_1799(class_7923.field_41178.method_17966(class_2960.method_60654("minecraft:iron_sword")).get(), 1);
        // REVISION_ID 2 matches the revision the lookups below pass to TooltipItemDB.get.
        String json = "{\"ITEM_ID\":\"" + itemId + "\",\"REVISION_ID\":2,\"TIER\":\"3\",\"RARITY\":\"Rare\",\"ATTACK_DAMAGE\":" + attack + "}";
        s.method_57379(class_9334.field_49628, class_9279.method_57456(new class_2487()
                .put("bgi", new class_2479(json.getBytes(StandardCharsets.UTF_8)))));
        s.method_57379(class_9334.field_49631, class_2561.method_43470(name));
        List<class_2561> lore = new java.util.ArrayList<>();
        for (String l : extraLore) lore.add(class_2561.method_43470(l));
        // With no extra lore the tooltip reads the name, the attack line and then Tier: 3, which
        // is why the attack line is checked at index 1.
        lore.add(class_2561.method_43470("Attack Damage: +" + (int) attack));
        lore.add(class_2561.method_43470("Tier: 3"));
        s.method_57379(class_9334.field_49632, new class_9290(lore));
        return s;
    }

    static List<String> tooltip(class_1799 s) {
        // Returns each tooltip line of the stack as a plain string, rendered for the current
        // player.
        return s.method_7950(class_1792.class_9635.field_51353, mc.field_1724, class_1836.field_41070)
                .stream().map(class_2561::getString).toList();
    }

    @Test
    void tooltipGetsRollChipsThePanelUnderCtrlAndTheComparePanel() {
        // All three stacks share IRON_BLADE revision 2, so they share one learned range.
        class_1799 low = gear("IRON_BLADE", "Iron Blade", 10), high = gear("IRON_BLADE", "Iron Blade", 20), mid = gear("IRON_BLADE", "Iron Blade", 15);
        tooltip(low);
        tooltip(high);     // both rolls learned from their tooltips

        List<String> lines = tooltip(mid);
        // With a learned range of 10 to 20, the value 15 sits at (15 - 10) / (20 - 10) = 50%.
        assertEquals("Attack Damage: +15 [50%]", lines.get(1));
        // Without the key held, the hint line and a blank line come before Tier: 3.
        assertEquals(List.of("[Ctrl] roll details", "", "Tier: 3"), lines.subList(2, 5));

        class_3675.pressedKeys.add(341);   // Ctrl held: the details panel, no hint
        lines = tooltip(mid);
        assertFalse(lines.contains("[Ctrl] roll details"));
        // The bar has ten cells, and 50% fills five of them.
        assertTrue(lines.containsAll(List.of("Original Stats", "Roll: 50% · Good", "  Attack Damage: +15", "   █████░░░░░ 50%")), lines.toString());
        class_3675.pressedKeys.clear();

        TooltipCompare.togglePin(low);
        lines = tooltip(mid);
        // Against the pinned stack at 10, the 15 shows +5, and the pinned roll is 0% of the 10 to
        // 20 range.
        assertTrue(lines.containsAll(List.of("Compared to Iron Blade", " Attack Damage: +15 (+5)", " Roll: 50% vs 0%")), lines.toString());
        assertTrue(tooltip(low).contains("Pinned for comparison"));
        TooltipCompare.togglePin(low);     // unpinned
        assertFalse(tooltip(mid).contains("Compared to Iron Blade"));
    }

    @Test
    void openMenuStacksAreLearnedOnceASecond() {
        mc.field_1724.method_31548().field_7547.set(0, gear("OAK_STAFF", "Oak Staff", 4));
        // Twenty ticks reach the once-a-second scan of the player's inventory, which records the
        // staff's attack of 4 as its minimum.
        for (int i = 0; i < 20; i++) mc.tick();
        assertEquals(4.0, TooltipItemDB.get("OAK_STAFF", 2).stats.get("ATTACK_DAMAGE").min);
    }

    @Test
    void panelKeyNoneDisablesThePanelAndCraftPreviewsAreNotLearned() {
        ModConfig.get().tooltipPanelKey = ModConfig.TooltipKey.NONE;
        // With NONE no panel is built and no key counts as held.
        assertNull(ItemTooltips.buildPanel(gear("ASH_BOW", "Ash Bow", 5)));
        assertFalse(ItemTooltips.modHeld(ModConfig.TooltipKey.NONE));

        // The craft line marks the stack as a preview, so nothing is learned and ELM_BOW has no
        // entry.
        tooltip(gear("ELM_BOW", "Elm Bow", 7, "Left-Click to craft!"));
        assertNull(TooltipItemDB.get("ELM_BOW", 2));
    }

    @Test
    void rollDbKeepsExtremesQueuesNewOnesMergesTheCommunityAndPersists() {
        // Draining first empties any ranges queued by earlier tests.
        TooltipItemDB.drainPendingRanges();
        TooltipItemDB.observe("RUBY_RING", 1, "DEFENSE", 3);
        TooltipItemDB.observe("RUBY_RING", 1, "DEFENSE", 5);
        TooltipItemDB.observe("RUBY_RING", 1, "DEFENSE", 4);   // inside the range: nothing new
        // Values 3 and then 5 widen the range and are queued. The drain returns one range from 3
        // to 5 for DEFENSE.
        assertEquals(List.of(new CommunityClient.ItemStatRange("RUBY_RING", 1, "DEFENSE", 3, 5)), TooltipItemDB.drainPendingRanges());

        TooltipItemDB.setCommunity(List.of(new CommunityClient.ItemStatRange("RUBY_RING", 1, "DEFENSE", 1, 4)));
        TooltipItemDB.MinMax merged = TooltipItemDB.get("RUBY_RING", 1).stats.get("DEFENSE");
        // A local range of 3 to 5 merged with a community range of 1 to 4 gives the widest bounds,
        // 1 to 5.
        assertEquals(List.of(1.0, 5.0), List.of(merged.min, merged.max));
        assertNull(TooltipItemDB.get("RUBY_RING", 2));         // another revision is another item

        TooltipItemDB.saveIfDirty();
        TooltipItemDB.setCommunity(List.of());
        TooltipItemDB.load();
        // After saving, clearing the community list and reloading, the minimum is the local 3
        // again, so the saved data holds only local extremes.
        assertEquals(3.0, TooltipItemDB.get("RUBY_RING", 1).stats.get("DEFENSE").min);
    }

    @Test
    void rollPositionIsClampedAndFlippedWhereLowerIsBetter() {
        // (3 - 2) / (6 - 2) = 0.25. For the cooldown stat, where lower is better, it flips to
        // 0.75, and 9 above the maximum clamps to 1.0.
        assertEquals(0.25, TooltipStats.percentage("DEFENSE", 3, 2, 6));
        assertEquals(0.75, TooltipStats.percentage("ABIL:FIREBALL:cooldown", 3, 2, 6));
        assertEquals(1.0, TooltipStats.percentage("DEFENSE", 9, 2, 6));
        // 0.05 is converted and then formatted by the stat's definition as +5%.
        assertEquals("+5%", TooltipStats.fmtValue(TooltipStats.defs().get("CRITICAL_STRIKE_CHANCE"), TooltipStats.convert("CRITICAL_STRIKE_CHANCE", 0.05)));
    }
}
