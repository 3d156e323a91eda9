package cody.bgplus.client.tooltips;

import cody.bgplus.client.config.ModConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_310;

import org.jetbrains.annotations.Nullable;

/**
 * Side-by-side comparison on the tooltip: pin one BGI item (the pin key over a slot), then every
 * other BGI item's tooltip gets a panel with each stat's difference from the pinned one.
 * Gated by {@code tooltipCompareEnabled}.
 */
@Environment(EnvType.CLIENT)
public final class TooltipCompare {
    private TooltipCompare() {}

    private static class_1799 pinned = class_1799.field_8037;

    /** Pin {@code stack} as the reference item, or unpin it when it is already the pinned one. */
    public static void togglePin(class_1799 stack) {
        if (!ModConfig.get().tooltipCompareEnabled || stack == null || stack.method_7960()) return;
        class_310 mc = class_310.method_1551();
        if (!pinned.method_7960() && samePiece(pinned, stack)) {
            pinned = class_1799.field_8037;
            if (mc.field_1724 != null) mc.field_1724.method_7353(class_2561.method_43470("§7[compare] Unpinned."), false);
            return;
        }
        if (!(dev.bnjc.bglib.BGIParser.parse(stack) instanceof dev.bnjc.bglib.BGIParseResult.BGIParseSuccess<?>)) return;
        pinned = stack.method_7972();
        if (mc.field_1724 != null) mc.field_1724.method_7353(class_2561.method_43470(
                "§7[compare] Pinned §f" + pinned.method_7964().getString() + "§7 - hover another item to compare."), false);
    }

    /** Same stack, or the same BGI item (fingerprint) when both carry one. */
    private static boolean samePiece(class_1799 a, class_1799 b) {
        if (a == b) return true;
        ItemTooltips.GearScore sa = ItemTooltips.scoreStack(a), sb = ItemTooltips.scoreStack(b);
        return sa != null && sb != null && sa.key() != null && Objects.equals(sa.key(), sb.key());
    }

    /**
     * The comparison lines for the hovered {@code stack} against the pinned item; null when
     * comparison is off, nothing is pinned, the stack is the pinned item, or either is not BGI.
     */
    @Nullable
    public static List<class_2561> panel(class_1799 stack) {
        if (!ModConfig.get().tooltipCompareEnabled || pinned.method_7960() || stack == null || stack.method_7960()) return null;
        if (samePiece(pinned, stack)) {
            return List.of(class_2561.method_43470("Pinned for comparison").method_27692(class_124.field_1063));
        }
        if (!(dev.bnjc.bglib.BGIParser.parse(stack) instanceof dev.bnjc.bglib.BGIParseResult.BGIParseSuccess<dev.bnjc.bglib.BGIData> hs)) return null;
        if (!(dev.bnjc.bglib.BGIParser.parse(pinned) instanceof dev.bnjc.bglib.BGIParseResult.BGIParseSuccess<dev.bnjc.bglib.BGIData> ps)) return null;
        dev.bnjc.bglib.BGIData here = hs.getValue(), ref = ps.getValue();

        List<class_2561> out = new ArrayList<>();
        out.add(class_2561.method_43470("Compared to " + pinned.method_7964().getString().replaceAll("§.", ""))
                .method_27692(class_124.field_1065));
        for (TooltipStats.Def def : TooltipStats.defs().values()) {
            Double a = here.getDouble(def.name).orElse(null), b = ref.getDouble(def.name).orElse(null);
            if (a == null && b == null) continue;
            double va = TooltipStats.convert(def.name, a == null ? 0 : a), vb = TooltipStats.convert(def.name, b == null ? 0 : b);
            double d = va - vb;
            boolean better = ItemTooltips.lowerIsBetterKey(def.name) ? d < 0 : d > 0;
            class_124 col = Math.abs(d) < 1e-9 ? class_124.field_1080 : better ? class_124.field_1060 : class_124.field_1061;
            out.add(class_2561.method_43470(" " + def.statName + ": ").method_27692(class_124.field_1080)
                    .method_10852(class_2561.method_43470(TooltipStats.fmtValue(def, va)).method_27692(class_124.field_1068))
                    .method_10852(class_2561.method_43470(" (" + TooltipStats.fmtValue(def, d) + ")").method_27692(col)));
        }
        ItemTooltips.GearScore sh = ItemTooltips.scoreStack(stack), sp = ItemTooltips.scoreStack(pinned);
        if (sh != null && sp != null && sh.rollKnown() && sp.rollKnown()) {
            out.add(class_2561.method_43470(" Roll: " + Math.round(sh.roll01() * 100) + "% vs "
                    + Math.round(sp.roll01() * 100) + "%").method_27692(class_124.field_1080));
        }
        return out;
    }
}
