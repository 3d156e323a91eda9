/*
 * Builds item stacks that carry a "bgi" JSON blob in custom data plus lore lines. It checks that
 * RuneScan.scanStacks finds runes among a chest's stacks, including inside a bundle, and merges
 * them by kind with counts. RuneFit scores runes against a held bow and compares rune rank with
 * gear tier. RuneIndex searches runes by words and rank and counts them by display name.
 */
package cody.bgplus.client.rune;

import static org.junit.jupiter.api.Assertions.*;

import cody.bgplus.TestEnv;
import cody.bgplus.client.tooltips.TooltipStats;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1799;
import net.minecraft.class_2479;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_7923;
import net.minecraft.class_9276;
import net.minecraft.class_9279;
import net.minecraft.class_9290;
import net.minecraft.class_9334;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Runes read from container stacks (bundles included), searched, and fitted to a gear piece. */
class RuneScanTest {
    @BeforeAll
    static void load() {
        TestEnv.init();
        // The tooltip stat tables are loaded once for the class, before any stack is scanned.
        TooltipStats.load();
    }

    static class_1799 item(String id, int count, String name, String bgiJson, String... lore) {
        class_1799 s = new class_1799(class_7923.field_41178.method_17966(class_2960.method_60654(id)).get(), count);
        // The JSON goes in as UTF-8 bytes under key "bgi". A null blob adds no custom data.
        if (bgiJson != null) s.method_57379(class_9334.field_49628, class_9279.method_57456(new class_2487()
                .put("bgi", new class_2479(bgiJson.getBytes(StandardCharsets.UTF_8)))));
        s.method_57379(class_9334.field_49631, class_2561.method_43470(name));
        List<class_2561> lines = new ArrayList<>();
        for (String l : lore) lines.add(class_2561.method_43470(l));
        s.method_57379(class_9334.field_49632, new class_9290(lines));
        return s;
    }

    static class_1799 violence(int n) {
        // Tier "4" in the JSON gives rank 4. The crit value 0.05 is shown as the stat "+5%". The
        // color codes are stripped from the display name.
        return item("minecraft:red_dye", n, "§cRune of Violence",
                "{\"ITEM_ID\":\"AUGMENT_VIOLENCE_4\",\"GEM_COLOR\":\"RED\",\"RARITY\":\"Epic\",\"TIER\":\"4\",\"CRITICAL_STRIKE_CHANCE\":0.05}");
    }

    static class_1799 bulwark() {
        // The JSON has no tier or rarity, so rank 2 and "Defense +3" come from the lore and the
        // rarity is empty.
        return item("minecraft:blue_dye", 1, "Rune of the Bulwark", "{\"ITEM_ID\":\"AUGMENT_BULWARK\",\"GEM_COLOR\":\"BLUE\"}",
                "§7Defense: +3", "Tier: 2");
    }

    static List<RuneScan.Agg> chest() {
        class_1799 bundle = new class_1799(class_7923.field_41178.method_17966(class_2960.method_60654("minecraft:bundle")).get(), 1);
        bundle.method_57379(class_9334.field_49650, new class_9276(List.of(violence(1), bulwark())));
        class_1799 sword = item("minecraft:iron_sword", 1, "Iron Blade", "{\"ITEM_ID\":\"IRON_BLADE\",\"ATTACK_DAMAGE\":9}");
        // Two loose Violence runes plus the one in the bundle merge into a count of 3. The sword
        // and the empty stack yield no rune.
        return RuneScan.scanStacks(List.of(violence(2), sword, bundle, class_1799.field_8037));
    }

    @Test
    void runesAreScannedFromAChestAndFittedToTheHeldBow() {
        List<RuneScan.Agg> runes = chest();
        assertEquals(2, runes.size());
        RuneEntry v = runes.get(0).rune(), b = runes.get(1).rune();
        assertEquals(List.of(3, 1), List.of(runes.get(0).count(), runes.get(1).count()));
        assertEquals(new RuneEntry("AUGMENT_VIOLENCE_4", "Rune of Violence", "Epic", 4,
                List.of(new RuneEntry.Stat("Critical Strike Chance", "+5%"))), v);
        assertEquals(new RuneEntry("AUGMENT_BULWARK", "Rune of the Bulwark", "", 2, List.of(new RuneEntry.Stat("Defense", "+3"))), b);

        class_1799 bow = item("minecraft:bow", 1, "Yew Bow", "{\"ITEM_ID\":\"YEW_BOW\",\"TIER\":\"3\",\"PROJECTILE_DAMAGE\":8}",
                "Projectile Damage: +8");
        var theme = RuneFit.themeFor(bow);
        assertEquals(new RuneFit.Fit(1, 0, 0, 3), RuneFit.score(theme, v));       // crit is primary for an archer
        assertEquals(new RuneFit.Fit(0, 0, 1, 0), RuneFit.score(theme, b));
        // The bow's TIER of "3" gives tier 3, so Violence's rank 4 is above it and Bulwark's rank
        // 2 fits.
        int tier = RuneFit.tierOf(bow);
        assertFalse(RuneFit.rankFits(v.rank(), tier));                           // rank 4 on tier 3 gear
        assertTrue(RuneFit.rankFits(b.rank(), tier));
    }

    @Test
    void searchNeedsEveryWordAndANumberMatchesTheRankOnly() {
        List<RuneScan.Agg> runes = chest();
        // Every word must match; the number 4 matches Violence's rank, so one rune is found.
        assertEquals(1, RuneIndex.search(runes, "violence 4 critical").size());
        assertEquals("Rune of the Bulwark", RuneIndex.search(runes, "2").get(0).rune().display());
        // A number matches only the rank, and 2 is not Violence's rank, so nothing is found.
        assertTrue(RuneIndex.search(runes, "violence 2").isEmpty());
        // A blank query keeps every rune.
        assertEquals(2, RuneIndex.search(runes, "  ").size());
        assertEquals(Map.of("Rune of the Bulwark", 1, "Rune of Violence", 3), RuneIndex.countByKind(runes));
        // The keys come out in alphabetical order.
        assertEquals(List.of("Rune of the Bulwark", "Rune of Violence"), List.copyOf(RuneIndex.countByKind(runes).keySet()));
    }
}
