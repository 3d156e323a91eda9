package cody.bgplus.client.itemmodel;

import dev.bnjc.bglib.BGIData;
import dev.bnjc.bglib.BGIField;
import dev.bnjc.bglib.BGIParseResult;
import dev.bnjc.bglib.BGIParser;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.class_10191;
import net.minecraft.class_10192;
import net.minecraft.class_10394;
import net.minecraft.class_10459;
import net.minecraft.class_10482;
import net.minecraft.class_10493;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_3264;
import net.minecraft.class_3300;
import net.minecraft.class_5321;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers the {@code blockgame:bgi_*} custom item-model properties, and a client resource
 * scan that records which blockgame item models and equipment assets are loaded, so stacks
 * are only pointed at models and assets that actually exist.
 */
@Environment(EnvType.CLIENT)
public final class BgiItemModels {
    private static final Logger LOGGER = LoggerFactory.getLogger("Blockgame+/BgiItemModels");

    public static final String NS = "blockgame";

    /** {@code blockgame:items/<X>.json} found in the loaded pack — item models that can render. */
    private static final Set<class_2960> LOADED_ITEM_IDS = Collections.synchronizedSet(new HashSet<>());
    /** {@code equipment/<asset>.json} found — e.g. {@code armor/ruby}, {@code armor/ruby/special}. */
    private static final Set<String> LOADED_EQUIPMENT_ASSETS = Collections.synchronizedSet(new HashSet<>());

    /**
     * Pieces are checked in this order and the first match wins. A piece needs a non-empty prefix
     * before it, so an id that starts with "_HELMET" gives no base.
     */
    private static final String[] ARMOR_PIECES = {"_HELMET", "_CHESTPLATE", "_LEGGINGS", "_BOOTS"};

    /** True once the {@code blockgame:bgi_*} item-model properties and the resource scan are registered. */
    private static volatile boolean ready = false;

    private BgiItemModels() {}

    public static boolean isReady() {
        return ready;
    }

    /** Registers the properties and the client resource scan; call once. */
    public static void init() {
        registerProperties();
        ResourceManagerHelper.get(class_3264.field_14188).registerReloadListener(new Scan());
        // Set only after both registrations. It is volatile, so a reader on another thread never
        // sees true before they are done.
        ready = true;
        LOGGER.info("Registered blockgame:bgi_* item-model properties + resource scan.");
    }

    // -- property registration ---------------------------------------------------------------

    private static void registerProperties() {
        for (BGIField field : BGIField.values()) {
            String lower = field.name().toLowerCase(Locale.ROOT);
            // For NAME_PRE this gives blockgame:bgi_name_pre and blockgame:bgi_has_name_pre.
            class_2960 id = class_2960.method_60655(NS, "bgi_" + lower);
            class_2960 hasId = class_2960.method_60655(NS, "bgi_has_" + lower);

            // bgi_has_ is a condition for every field.
            class_10459.field_55372.method_65325(hasId, BgiProperties.HasAttribute.makeCodec(field));

            // bgi_ is a select property per value type, plus a range property for numbers and a
            // condition for booleans.
            switch (field.type) {
                case STRING ->
                    class_10493.field_55421.method_65325(id, BgiProperties.StringSelect.makeType(field));
                case STRING_ARRAY -> {
                    // Only these two fields get a select, and it reads a single-element array (see
                    // StringArraySelect).
                    if (field == BGIField.NAME_PRE || field == BGIField.NAME_SUF) {
                        class_10493.field_55421.method_65325(id, BgiProperties.StringArraySelect.makeType(field));
                    }
                    // Other string-array fields only get bgi_has_.
                }
                case INTEGER -> {
                    class_10493.field_55421.method_65325(id, BgiProperties.IntegerSelect.makeType(field));
                    // The same id goes into both the select and the range registries, so a model
                    // can use bgi_<field> either way.
                    class_10482.field_55408.method_65325(id, BgiProperties.IntegerRange.makeCodec(field));
                }
                case DOUBLE -> {
                    class_10493.field_55421.method_65325(id, BgiProperties.DoubleSelect.makeType(field));
                    class_10482.field_55408.method_65325(id, BgiProperties.DoubleRange.makeCodec(field));
                }
                case BOOLEAN -> {
                    class_10493.field_55421.method_65325(id, BgiProperties.BooleanSelect.makeType(field));
                    // Likewise, a boolean id is registered as both a select and a condition.
                    class_10459.field_55372.method_65325(id, BgiProperties.BooleanCondition.makeCodec(field));
                }
                default -> {
                }
            }
        }
    }

    // -- virtual item dispatch ---------------------------------------------------------------

    /** Point a stack at its custom BGI model, but only when that model exists in the pack.
     *  Leaves the stack untouched for anything that isn't a parseable blockgame BGI item. */
    public static void apply(class_1799 stack) {
        class_9279 customData = stack.method_57824(class_9334.field_49628);
        if (customData == null) {
            return;
        }

        // Only stacks whose custom data carries a bgi tag are parsed.
        if (!customData.method_57461().method_10545("bgi")) {
            return;
        }
        BGIParseResult<BGIData> result = BGIParser.parse(stack);
        if (!result.isSuccess() || result.result().isEmpty()) {
            return;
        }
        BGIData data = result.result().get();

        // The BGI id (e.g. RUBY_SWORD) maps onto blockgame:items/<id>.json, lower-cased.
        Optional<String> bgiItemId = data.getString(BGIField.ITEM_ID);
        if (bgiItemId.isEmpty()) {
            return;
        }
        // "RUBY_SWORD" becomes blockgame:ruby_sword, which is the same id Scan records for
        // items/ruby_sword.json.
        class_2960 custom = class_2960.method_60655(NS, bgiItemId.get().toLowerCase(Locale.ROOT));
        // When the model isn't loaded, the stack keeps whatever model component it already had.
        if (LOADED_ITEM_IDS.contains(custom)) {
            stack.method_57379(class_9334.field_54199, custom);
        }

        // This runs even when no custom item model was found, so armor can take a pack asset
        // without a pack model.
        applyArmor(stack, data);
    }

    /** Point an equippable stack at its blockgame equipment asset, if the pack ships one. */
    private static void applyArmor(class_1799 stack, BGIData data) {
        class_10192 equippable = stack.method_57824(class_9334.field_54196);
        if (equippable == null) {
            return;
        }
        String assetKey = armorAssetKey(data);
        if (assetKey == null || !LOADED_EQUIPMENT_ASSETS.contains(assetKey)) {
            return;
        }

        class_5321<class_10394> assetId = class_5321.method_29179(
                class_10191.field_55214, class_2960.method_60655(NS, assetKey));
        // Every other component is copied unchanged, and only the third argument, the asset id, is
        // replaced.
        stack.method_57379(class_9334.field_54196, new class_10192(
                equippable.comp_3174(),
                equippable.comp_3175(),
                Optional.of(assetId),
                equippable.comp_3306(),
                equippable.comp_3177(),
                equippable.comp_3178(),
                equippable.comp_3213(),
                equippable.comp_3214()));
    }

    /** Equipment asset key for an armor item (e.g. {@code armor/ruby}, {@code armor/ruby/special}),
     *  or {@code null} if it isn't a recognized piece. */
    static String armorAssetKey(BGIData data) {
        Optional<String> idOpt = data.getString(BGIField.ITEM_ID);
        if (idOpt.isEmpty()) {
            return null;
        }
        // Upper-cased so the piece suffixes match whatever case the id uses. The base is
        // lower-cased again below.
        String id = idOpt.get().toUpperCase(Locale.ROOT);

        String base = null;
        for (String piece : ARMOR_PIECES) {
            int idx = id.indexOf(piece);
            // "RUBY_HELMET" gives idx 4 and base "RUBY". The match need not be at the end, so
            // "RUBY_BOOTS_X" also gives "RUBY".
            if (idx > 0) {
                base = id.substring(0, idx);
                break;
            }
        }
        if (base == null) {
            return null;
        }

        String set = base.toLowerCase(Locale.ROOT);
        // Maps set names onto asset names: "WIZARDS_HELMET" becomes armor/wizard, and
        // "WOODEN_BOOTS" becomes armor/wood.
        set = switch (set) {
            case "wizards" -> "wizard";
            case "wooden"  -> "wood";
            default        -> set;
        };

        String baseKey = "armor/" + set;

        // A pre falls back to the plain tier asset when the pack ships no <set>/special twin.
        Optional<String[]> preOpt = data.getStringArray(BGIField.NAME_PRE);
        // Only a present, non-blank first pre element asks for the special asset. The answer
        // depends on the last scan, so the same stack can get a different key after a reload.
        if (preOpt.isPresent() && preOpt.get().length >= 1 && !preOpt.get()[0].isBlank()) {
            String specialKey = baseKey + "/special";
            if (LOADED_EQUIPMENT_ASSETS.contains(specialKey)) {
                return specialKey;
            }
        }
        return baseKey;
    }

    // -- resource scan -----------------------------------------------------------------------

    @Environment(EnvType.CLIENT)
    private static final class Scan implements SimpleSynchronousResourceReloadListener {
        private static final class_2960 ID =
                class_2960.method_60655(NS, "bgi_model_scan");

        @Override
        public class_2960 getFabricId() {
            return ID;
        }

        @Override
        public void method_14491(class_3300 manager) {
            // Cleared first so that assets dropped from the pack stop matching. Until the refill
            // finishes, apply sees a partial set and leaves more stacks untouched.
            LOADED_ITEM_IDS.clear();
            LOADED_EQUIPMENT_ASSETS.clear();

            manager.method_14488("items", file -> file.method_12832().endsWith(".json")).keySet().forEach(location -> {
                if (!NS.equals(location.method_12836())) return;
                String path = location.method_12832();
                if (path.length() > "items/".length() + ".json".length()) {
                    String id = path.substring("items/".length(), path.length() - ".json".length());
                    LOADED_ITEM_IDS.add(class_2960.method_60655(NS, id));
                }
            });

            manager.method_14488("equipment", file -> file.method_12832().endsWith(".json")).keySet().forEach(location -> {
                if (!NS.equals(location.method_12836())) return;
                String path = location.method_12832();
                if (path.length() > "equipment/".length() + ".json".length()) {
                    // Subfolders stay in the key: equipment/armor/ruby/special.json yields
                    // armor/ruby/special, which is the form armorAssetKey builds.
                    LOADED_EQUIPMENT_ASSETS.add(path.substring("equipment/".length(), path.length() - ".json".length()));
                }
            });

            LOGGER.info("Scanned blockgame pack: {} item models, {} equipment assets.",
                    LOADED_ITEM_IDS.size(), LOADED_EQUIPMENT_ASSETS.size());
        }
    }
}
