package cody.bgplus.client.armory;

import static org.junit.jupiter.api.Assertions.*;

import cody.bgplus.TestEnv;
import cody.bgplus.client.tooltips.TooltipItemDB;
import cody.bgplus.client.tooltips.TooltipStats;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2479;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.class_9276;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Gear read from container stacks into the Armory's index: grouping, search, filter, sort, and saved selections. */
class GearScanTest {
    @BeforeAll
    static void load() {
        TestEnv.init();
        TooltipStats.load();
        // Observed ranges, so the rolls are known.
        TooltipItemDB.observe("OAK_AXE", null, "ATTACK_DAMAGE", 0);
        TooltipItemDB.observe("OAK_AXE", null, "ATTACK_DAMAGE", 10);
        TooltipItemDB.observe("MINING_PICK", null, "SKILL_MINING", 0);
        TooltipItemDB.observe("MINING_PICK", null, "SKILL_MINING", 10);
    }

    static class_1799 gear(String base, String itemId, String name, String stat, double v) {
        class_1799 s = new class_1799(class_7923.field_41178.method_17966(class_2960.method_60654(base)).get(), 1);
        String json = "{\"ITEM_ID\":\"" + itemId + "\",\"RARITY\":\"Rare\",\"TIER\":\"2\",\"" + stat + "\":" + v + "}";
        s.method_57379(class_9334.field_49628, class_9279.method_57456(new class_2487().put("bgi", new class_2479(json.getBytes(StandardCharsets.UTF_8)))));
        s.method_57379(class_9334.field_49631, class_2561.method_43470(name));
        return s;
    }

    static List<GearScan.Agg> chest() {
        class_1799 axe = gear("minecraft:iron_axe", "OAK_AXE", "Oak Axe", "ATTACK_DAMAGE", 3);
        class_1799 bundle = new class_1799(class_7923.field_41178.method_17966(class_2960.method_60654("minecraft:bundle")).get(), 1);
        bundle.method_57379(class_9334.field_49650, new class_9276(List.of(
                gear("minecraft:iron_axe", "OAK_AXE", "Oak Axe", "ATTACK_DAMAGE", 9),
                gear("minecraft:iron_pickaxe", "MINING_PICK", "Deep Pick", "SKILL_MINING", 6))));
        class_1799 rune = gear("minecraft:red_dye", "AUGMENT_X_1", "Rune", "DEFENSE", 1);
        return GearScan.scanStacks(List.of(axe, axe.method_7972(), bundle, rune, class_1799.field_8037));
    }

    @Test
    void gearInChestsAndBundlesIsGroupedPerPieceWithItsRollAndClass() {
        List<GearScan.Agg> all = chest();
        assertEquals(3, all.size());                                   // the rune is not gear
        GearScan.Agg axe = all.get(0), bundledAxe = all.get(1), pick = all.get(2);
        assertEquals(List.of(2, 1, 1), List.of(axe.count(), bundledAxe.count(), pick.count()));
        assertEquals(List.of(false, true, true), List.of(axe.bundled(), bundledAxe.bundled(), pick.bundled()));
        assertEquals(List.of(30, 90, 60), all.stream().map(a -> a.gear().rollPercent()).toList());
        assertEquals(List.of("Warrior", "Mining"), List.of(axe.gear().classLabel(), pick.gear().classLabel()));
        assertEquals("Tool", pick.gear().slot());
        assertEquals(16, axe.gear().key().length());
        assertNotEquals(axe.gear().key(), bundledAxe.gear().key());

        assertEquals(Map.of("MINING", 1, "WARRIOR", 3), GearIndex.classCounts(all));
        assertEquals(List.of(pick), GearIndex.search(all, "deep t2"));
        assertEquals(List.of(axe, bundledAxe), GearIndex.filter(all, "warrior", null));
        assertEquals(List.of(bundledAxe, pick, axe), GearIndex.sort(all, GearIndex.Sort.SCORE, Set.of()));
        assertEquals(List.of(pick, bundledAxe, axe), GearIndex.sort(all, GearIndex.Sort.CLASS_SCORE, Set.of()));
        assertEquals(List.of(pick, bundledAxe, axe), GearIndex.sort(all, GearIndex.Sort.SCORE, Set.of("SKILL_MINING")));
    }

    @Test
    void selectionsArePersistedPerTableAndDroppedWhenEmpty() throws Exception {
        class_5321<net.minecraft.class_1937> dim = class_5321.method_29179(class_5321.method_29180(class_2960.method_60654("minecraft:dimension")),
                class_2960.method_60654("minecraft:overworld"));
        class_2338 table = new class_2338(1, 2, 3);
        ArmorySelectionStore.put(dim, table, Set.of("k1"), Set.of("DEFENSE"));
        assertEquals(new ArmorySelectionStore.Sel(List.of("k1"), List.of("DEFENSE")), ArmorySelectionStore.get(dim, table));
        assertEquals(List.of(), ArmorySelectionStore.get(dim, new class_2338(1, 2, 4)).pins());
        assertTrue(java.nio.file.Files.readString(TestEnv.init().resolve("bgplus/armory-selections.json")).contains("minecraft:overworld|1,2,3"));
        ArmorySelectionStore.put(dim, table, Set.of(), Set.of());
        assertEquals(List.of(), ArmorySelectionStore.get(dim, table).checked());
    }
}
