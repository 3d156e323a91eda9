/*
 * Supplies the custom item-model properties that BgiItemModels registers for each BGIField: select
 * properties that return a field's value, range properties that return it as a float, and
 * conditions that test a field's presence or boolean value. Each instance is bound to one field
 * when its codec is built, and that codec is a unit codec yielding the same instance, so model
 * JSON picks a field only through the property id it was registered under. Every evaluation parses
 * the stack afresh, with no caching, and turns a missing blob or missing field into null, 0 or
 * false.
 */
package cody.bgplus.client.itemmodel;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import dev.bnjc.bglib.BGIData;
import dev.bnjc.bglib.BGIField;
import dev.bnjc.bglib.BGIParseResult;
import dev.bnjc.bglib.BGIParser;

import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10460;
import net.minecraft.class_10494;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_1800;
import net.minecraft.class_638;
import net.minecraft.class_811;

import org.jetbrains.annotations.Nullable;

/**
 * The {@code blockgame:bgi_*} custom item-model properties. These read the BGI data off the
 * item at render time, one class per property kind, each bound to a single {@link BGIField}.
 * Every accessor tolerates stacks without BGI data.
 */
@Environment(EnvType.CLIENT)
public final class BgiProperties {
    private BgiProperties() {}

    /** Parse the BGI blob off the stack, or {@code null} if there is none / it fails. */
    @Nullable
    static BGIData parse(class_1799 stack) {
        // Every property below calls this once per evaluation, so each property read costs a full
        // parse of the stack.
        BGIParseResult<BGIData> result = BGIParser.parse(stack);
        // A failed parse and a successful parse with an empty result are both folded into null, so
        // callers need only one null check.
        if (result.isSuccess() && result.result().isPresent()) {
            return result.result().get();
        }
        return null;
    }

    // -- string select: read the value (e.g. "SILVER") --------------------------------------

    @Environment(EnvType.CLIENT)
    public static final class StringSelect implements class_10494<String> {
        /**
         * Fixed at construction and looked up by its enum name, so one instance serves exactly one
         * bgi_<field> id.
         */
        private final BGIField field;

        public StringSelect(BGIField field) {
            this.field = field;
        }

        @Override
        public @Nullable String method_65676(class_1799 stack, @Nullable class_638 level, @Nullable class_1309 owner, int seed, class_811 displayContext) {
            BGIData data = parse(stack);
            if (data == null) return null;
            // An absent field yields null, which the select treats as no matching case.
            Optional<String> opt = data.getString(field.name());
            if (opt.isEmpty()) return null;
            String value = opt.get();
            // Strip a leading <tier-color> tag.
            if (value.startsWith("<tier-color>")) value = value.substring("<tier-color>".length());
            return value;
        }

        @Override
        public class_10494.class_10495<StringSelect, String> method_65674() {
            // Rebuilds the type from the bound field, so its unit codec hands back a new instance
            // bound to the same field.
            return makeType(field);
        }

        static class_10494.class_10495<StringSelect, String> makeType(BGIField f) {
            // The unit map codec reads no keys from the model JSON and always yields an instance
            // bound to f, while Codec.STRING decodes the case values the select compares against.
            return class_10494.class_10495.method_65686(
                    MapCodec.unit(new StringSelect(f)),
                    Codec.STRING
            );
        }
    }

    // -- string array select -----------------------------------------------------------------

    /** Reads the only element of a single-element array, dropping its first two characters;
     *  {@code null} for any other array. */
    @Environment(EnvType.CLIENT)
    public static final class StringArraySelect implements class_10494<String> {
        private final BGIField field;

        public StringArraySelect(BGIField field) {
            this.field = field;
        }

        @Override
        public @Nullable String method_65676(class_1799 stack, @Nullable class_638 level, @Nullable class_1309 owner, int seed, class_811 displayContext) {
            BGIData data = parse(stack);
            if (data == null) return null;
            Optional<String[]> opt = data.getStringArray(field.name());
            if (opt.isEmpty()) return null;
            String[] arr = opt.get();
            // Any array that is empty or has two or more elements gives null; a single element of
            // exactly two characters gives the empty string, and "abRuby" gives "Ruby".
            return (arr.length == 1 && arr[0].length() >= 2) ? arr[0].substring(2) : null;
        }

        @Override
        public class_10494.class_10495<StringArraySelect, String> method_65674() {
            return makeType(field);
        }

        static class_10494.class_10495<StringArraySelect, String> makeType(BGIField f) {
            // As with StringSelect, the field comes from registration rather than JSON, and case
            // values decode as strings.
            return class_10494.class_10495.method_65686(
                    MapCodec.unit(new StringArraySelect(f)),
                    Codec.STRING
            );
        }
    }

    // -- double select -----------------------------------------------------------------------

    @Environment(EnvType.CLIENT)
    public static final class DoubleSelect implements class_10494<Double> {
        private final BGIField field;

        public DoubleSelect(BGIField field) {
            this.field = field;
        }

        @Override
        public @Nullable Double method_65676(class_1799 stack, @Nullable class_638 level, @Nullable class_1309 owner, int seed, class_811 displayContext) {
            BGIData data = parse(stack);
            // Missing data and a missing field both give null, so neither matches any case.
            return data == null ? null : data.getDouble(field.name()).orElse(null);
        }

        @Override
        public class_10494.class_10495<DoubleSelect, Double> method_65674() {
            return makeType(field);
        }

        static class_10494.class_10495<DoubleSelect, Double> makeType(BGIField f) {
            // Case values in the model JSON are decoded as doubles to match the returned Double.
            return class_10494.class_10495.method_65686(
                    MapCodec.unit(new DoubleSelect(f)),
                    Codec.DOUBLE
            );
        }
    }

    // -- integer select ----------------------------------------------------------------------

    @Environment(EnvType.CLIENT)
    public static final class IntegerSelect implements class_10494<Integer> {
        private final BGIField field;

        public IntegerSelect(BGIField field) {
            this.field = field;
        }

        @Override
        public @Nullable Integer method_65676(class_1799 stack, @Nullable class_638 level, @Nullable class_1309 owner, int seed, class_811 displayContext) {
            BGIData data = parse(stack);
            // Null when there is no BGI data or the field is absent, the same as the double
            // select.
            return data == null ? null : data.getInt(field.name()).orElse(null);
        }

        @Override
        public class_10494.class_10495<IntegerSelect, Integer> method_65674() {
            return makeType(field);
        }

        static class_10494.class_10495<IntegerSelect, Integer> makeType(BGIField f) {
            // Cases decode with Codec.INT, so case values in the JSON must be integers.
            return class_10494.class_10495.method_65686(
                    MapCodec.unit(new IntegerSelect(f)),
                    Codec.INT
            );
        }
    }

    // -- boolean select ----------------------------------------------------------------------

    @Environment(EnvType.CLIENT)
    public static final class BooleanSelect implements class_10494<Boolean> {
        private final BGIField field;

        public BooleanSelect(BGIField field) {
            this.field = field;
        }

        @Override
        public @Nullable Boolean method_65676(class_1799 stack, @Nullable class_638 level, @Nullable class_1309 owner, int seed, class_811 displayContext) {
            BGIData data = parse(stack);
            // A present false and an absent field differ here: false can match a case, null
            // matches none.
            return data == null ? null : data.getBoolean(field.name()).orElse(null);
        }

        @Override
        public class_10494.class_10495<BooleanSelect, Boolean> method_65674() {
            return makeType(field);
        }

        static class_10494.class_10495<BooleanSelect, Boolean> makeType(BGIField f) {
            return class_10494.class_10495.method_65686(
                    MapCodec.unit(new BooleanSelect(f)),
                    Codec.BOOL
            );
        }
    }

    // -- numeric range properties (integer/double fields, 0 when absent) ---------------------

    @Environment(EnvType.CLIENT)
    public static final class DoubleRange implements class_1800 {
        private final BGIField field;

        public DoubleRange(BGIField field) {
            this.field = field;
        }

        @Override
        public float method_65644(class_1799 stack, @Nullable class_638 level, @Nullable class_1309 owner, int seed) {
            BGIData data = parse(stack);
            // Absent data, an absent field and a stored 0.0 all return 0f, so a range model cannot
            // tell them apart; values are narrowed from double to float.
            return data == null ? 0f : data.getDouble(field.name()).map(Double::floatValue).orElse(0f);
        }

        @Override
        public MapCodec<DoubleRange> method_65643() {
            return makeCodec(field);
        }

        static MapCodec<DoubleRange> makeCodec(BGIField f) {
            // Registered under the same bgi_<field> id as the double select, but in the range
            // registry.
            return MapCodec.unit(new DoubleRange(f));
        }
    }

    @Environment(EnvType.CLIENT)
    public static final class IntegerRange implements class_1800 {
        private final BGIField field;

        public IntegerRange(BGIField field) {
            this.field = field;
        }

        @Override
        public float method_65644(class_1799 stack, @Nullable class_638 level, @Nullable class_1309 owner, int seed) {
            BGIData data = parse(stack);
            // Integer::floatValue is exact only up to 2^24: 16777217 becomes 16777216f; absent
            // values give 0f, as in DoubleRange.
            return data == null ? 0f : data.getInt(field.name()).map(Integer::floatValue).orElse(0f);
        }

        @Override
        public MapCodec<IntegerRange> method_65643() {
            return makeCodec(field);
        }

        static MapCodec<IntegerRange> makeCodec(BGIField f) {
            // Unit codec again, so the range model JSON carries no field key of its own.
            return MapCodec.unit(new IntegerRange(f));
        }
    }

    // -- condition properties ----------------------------------------------------------------

    /** {@code bgi_has_<field> = true} — presence of the BGI attribute. */
    @Environment(EnvType.CLIENT)
    public static final class HasAttribute implements class_10460 {
        private final BGIField field;

        public HasAttribute(BGIField field) {
            this.field = field;
        }

        @Override
        public boolean method_65638(class_1799 stack, @Nullable class_638 level, @Nullable class_1309 owner, int seed, class_811 displayContext) {
            BGIData data = parse(stack);
            // Tests only that the attribute exists, whatever its type or value, so it works for
            // string-array fields that get no select.
            return data != null && data.getAttribute(field.name()).isPresent();
        }

        @Override
        public MapCodec<HasAttribute> method_65637() {
            return makeCodec(field);
        }

        static MapCodec<HasAttribute> makeCodec(BGIField f) {
            // Registered for every field as bgi_has_<field>, which is the only property most
            // string-array fields receive.
            return MapCodec.unit(new HasAttribute(f));
        }
    }

    /** {@code bgi_<field> = true} — boolean attribute used directly as a condition. */
    @Environment(EnvType.CLIENT)
    public static final class BooleanCondition implements class_10460 {
        private final BGIField field;

        public BooleanCondition(BGIField field) {
            this.field = field;
        }

        @Override
        public boolean method_65638(class_1799 stack, @Nullable class_638 level, @Nullable class_1309 owner, int seed, class_811 displayContext) {
            BGIData data = parse(stack);
            // False when there is no data, when the field is absent, and when it holds false, so
            // only a stored true passes.
            return data != null && data.getBoolean(field.name()).orElse(false);
        }

        @Override
        public MapCodec<BooleanCondition> method_65637() {
            return makeCodec(field);
        }

        static MapCodec<BooleanCondition> makeCodec(BGIField f) {
            // Shares the bgi_<field> id with BooleanSelect but sits in the condition registry, so
            // a model can use either form.
            return MapCodec.unit(new BooleanCondition(f));
        }
    }
}
