/*
 * Checks that BgiItemModels.init registers blockgame-namespace select, range and condition ids
 * whose decoded properties read a stack's "bgi" attributes. It also checks that apply sets a
 * stack's item model, or the asset on its equippable component, only when the last resource reload
 * listed a matching file. The helpers put attributes in a "bgi" compound in a diamond sword's
 * custom data, and armor() adds an equippable component. reloadPack replaces the pack contents
 * with a fixed file list. Registrations and the last reload's result are shared, so every apply
 * test reloads before it runs apply.
 */
package cody.bgplus.client.itemmodel;

import static org.junit.jupiter.api.Assertions.*;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.mojang.serialization.MapCodec;

import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.minecraft.class_10192;
import net.minecraft.class_10459;
import net.minecraft.class_10460;
import net.minecraft.class_10482;
import net.minecraft.class_10493;
import net.minecraft.class_10494;
import net.minecraft.class_1304;
import net.minecraft.class_1799;
import net.minecraft.class_1800;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_3264;
import net.minecraft.class_3298;
import net.minecraft.class_3300;
import net.minecraft.class_7923;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BgiItemModelsTest {

    @BeforeAll
    static void initOnce() {
        // Registering twice throws, and other test classes in this JVM may have done it already.
        if (!BgiItemModels.isReady()) BgiItemModels.init();
    }

    /**
     * Arguments alternate attribute name and value, so bgi("TIER", "GOLD") gives custom data
     * {bgi:{TIER:"GOLD"}}. An odd count throws at kv[i + 1]. With no arguments the "bgi" compound
     * is still written, but it is empty.
     */
    private static class_1799 bgi(Object... kv) {
        class_2487 attrs = new class_2487();
        for (int i = 0; i < kv.length; i += 2) attrs.put((String) kv[i], kv[i + 1]);
        class_1799 s = new class_1799(class_7923.field_41178.method_17966(class_2960.method_60654("minecraft:diamond_sword")).get(), 1);
        s.method_57379(class_9334.field_49628, class_9279.method_57456(new class_2487().put("bgi", attrs)));
        return s;
    }

    /**
     * The equippable component starts with no asset, so asset() is null until apply sets one. The
     * slot, the camera id and the three booleans are fixed values, so the armor test can check
     * that apply keeps them.
     */
    private static class_1799 armor(Object... kv) {
        class_1799 s = bgi(kv);
        s.method_57379(class_9334.field_54196, new class_10192(class_1304.field_6169, null, Optional.empty(),
                Optional.of(class_2960.method_60654("minecraft:camera")), Optional.empty(), true, false, true));
        return s;
    }

    /**
     * Returns the equippable asset id as text, such as "blockgame:armor/ruby", or null when the
     * asset is absent. It needs the equippable component, so only call it on armor() stacks.
     */
    private static String asset(class_1799 s) {
        return s.method_57824(class_9334.field_54196).comp_3176().map(k -> k.method_29177().toString()).orElse(null);
    }

    /** Runs the client resource reload against a pack holding exactly {@code files}. */
    private static void reloadPack(String... files) {
        // Only the ids matter to the code under test, so every file's body is the same "{}".
        Map<class_2960, class_3298> all = new LinkedHashMap<>();
        for (String f : files) all.put(class_2960.method_60654(f), new class_3298("test", "{}".getBytes()));
        // The stub answers a listing by returning entries whose path starts with the requested
        // folder plus "/" and that pass the caller's filter. For example, "items" matches both
        // blockgame:items/ruby_sword.json and minecraft:items/emerald_sword.json. Filtering by
        // namespace and by extension is left to the listener being tested.
        class_3300 manager = (start, filter) -> {
            Map<class_2960, class_3298> out = new LinkedHashMap<>();
            all.forEach((id, r) -> { if (id.method_12832().startsWith(start + "/") && filter.test(id)) out.put(id, r); });
            return out;
        };
        // Runs the registered client reload listeners against the stub, so the files BgiItemModels
        // knows about are replaced with exactly this list.
        ResourceManagerHelper.get(class_3264.field_14188).reload(manager);
    }

    @Test
    void initRegistersBgiPropertiesUsableFromModelJson() {
        // A model JSON naming blockgame:bgi_tier decodes to a select reading the TIER attribute.
        class_10494.class_10495<?, ?> tierType = class_10493.field_55421.method_65322(class_2960.method_60654("blockgame:bgi_tier"));
        assertNotNull(tierType);
        // Decoding from an empty map shows that the property needs no JSON fields besides its
        // type.
        class_10494<?> tier = tierType.propertyCodec().decode(Map.of());
        // The leading "<tier-color>" tag is stripped, so "<tier-color>GOLD" selects "GOLD". Every
        // argument after the stack is null or 0 because only the stack is read.
        assertEquals("GOLD", tier.method_65676(bgi("TIER", "<tier-color>GOLD"), null, null, 0, null));

        // Integer fields are both a select and a range under the same id.
        class_2960 corruption = class_2960.method_60654("blockgame:bgi_corruption");
        assertNotNull(class_10493.field_55421.method_65322(corruption));
        MapCodec<? extends class_1800> range = class_10482.field_55408.method_65322(corruption);
        // The range turns the stored integer into a float: CORRUPTION 4 reads as 4f.
        assertEquals(4f, range.decode(Map.of()).method_65644(bgi("CORRUPTION", 4), null, null, 0));

        // Every field has a bgi_has_ condition.
        MapCodec<? extends class_10460> has = class_10459.field_55372.method_65322(class_2960.method_60654("blockgame:bgi_has_ability"));
        assertTrue(has.decode(Map.of()).method_65638(bgi("ABILITY", List.of("x")), null, null, 0, null));

        // The name pre/suffix arrays get a select; other array/stream fields do not.
        assertNotNull(class_10493.field_55421.method_65322(class_2960.method_60654("blockgame:bgi_name_suf")));
        // An array field other than the name prefix or suffix gets no select, and a string field
        // such as TIER gets no range.
        assertNull(class_10493.field_55421.method_65322(class_2960.method_60654("blockgame:bgi_ability")));
        assertNull(class_10482.field_55408.method_65322(class_2960.method_60654("blockgame:bgi_tier")));
    }

    @Test
    void applyPointsStackAtModelOnlyWhenThePackHasIt() {
        // Only the first file is under blockgame:items with a .json extension. The minecraft file
        // and notes.txt must not count as models.
        reloadPack("blockgame:items/ruby_sword.json", "minecraft:items/emerald_sword.json", "blockgame:items/notes.txt");

        class_1799 ruby = bgi("ITEM_ID", "RUBY_SWORD");
        BgiItemModels.apply(ruby);
        // ITEM_ID "RUBY_SWORD" is lower-cased to blockgame:ruby_sword and written as the stack's
        // item model.
        assertEquals(class_2960.method_60654("blockgame:ruby_sword"), ruby.method_57824(class_9334.field_54199));

        // Only blockgame-namespace models count.
        class_1799 emerald = bgi("ITEM_ID", "EMERALD_SWORD");
        BgiItemModels.apply(emerald);
        assertNull(emerald.method_57824(class_9334.field_54199));

        // Non-BGI stacks are left alone.
        class_1799 plain = bgi();
        // ITEM_ID sits at the top level of the custom data rather than inside "bgi", so apply
        // treats the stack as not being a BGI item.
        plain.method_57379(class_9334.field_49628, class_9279.method_57456(new class_2487().put("ITEM_ID", "RUBY_SWORD")));
        BgiItemModels.apply(plain);
        assertNull(plain.method_57824(class_9334.field_54199));

        // A reload without the model drops it: fresh stacks keep their own model.
        reloadPack();
        class_1799 again = bgi("ITEM_ID", "RUBY_SWORD");
        BgiItemModels.apply(again);
        assertNull(again.method_57824(class_9334.field_54199));
    }

    @Test
    void armorGetsItsSetAssetAndSpecialVariantWhenShipped() {
        // The files cover a plain ruby set, its special variant, and a wizard set that only has a
        // plain asset.
        reloadPack("blockgame:equipment/armor/ruby.json", "blockgame:equipment/armor/ruby/special.json",
                "blockgame:equipment/armor/wizard.json");

        class_1799 helmet = armor("ITEM_ID", "RUBY_HELMET");
        BgiItemModels.apply(helmet);
        // The piece suffix is dropped from RUBY_HELMET. The remaining "ruby" picks
        // equipment/armor/ruby.json and becomes blockgame:armor/ruby.
        assertEquals("blockgame:armor/ruby", asset(helmet));
        // Everything else on the equippable component is kept.
        class_10192 eq = helmet.method_57824(class_9334.field_54196);
        assertEquals(class_1304.field_6169, eq.comp_3174());
        assertEquals(Optional.of(class_2960.method_60654("minecraft:camera")), eq.comp_3306());
        assertTrue(eq.comp_3178() && !eq.comp_3213() && eq.comp_3214());

        // A name prefix asks for the special asset.
        class_1799 prefixed = armor("ITEM_ID", "RUBY_BOOTS", "NAME_PRE", List.of("&aSharp"));
        BgiItemModels.apply(prefixed);
        assertEquals("blockgame:armor/ruby/special", asset(prefixed));

        // Set names are mapped onto asset names.
        class_1799 wizard = armor("ITEM_ID", "wizards_chestplate");
        BgiItemModels.apply(wizard);
        // The lower-case id still resolves, and the set name "wizards" maps to the "wizard" asset.
        assertEquals("blockgame:armor/wizard", asset(wizard));

        // No asset in the pack, or not an armor piece: untouched.
        for (String id : List.of("GOLD_HELMET", "_HELMET", "RUBY_SWORD")) {
            class_1799 s = armor("ITEM_ID", id);
            BgiItemModels.apply(s);
            assertNull(asset(s), id);
        }
    }

    @Test
    void prefixFallsBackToPlainAssetWithoutSpecialTwin() {
        // Only the plain wood asset is shipped, so the prefixed WOODEN_BOOTS cannot get a special
        // variant. "WOODEN" is expected to map to "wood".
        reloadPack("blockgame:equipment/armor/wood.json");
        class_1799 boots = armor("ITEM_ID", "WOODEN_BOOTS", "NAME_PRE", List.of("&aSturdy"));
        BgiItemModels.apply(boots);
        assertEquals("blockgame:armor/wood", asset(boots));
    }
}
