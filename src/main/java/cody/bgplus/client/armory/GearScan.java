package cody.bgplus.client.armory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;
import net.minecraft.class_9276;
import net.minecraft.class_9334;

/** Groups container stacks into Armory gear, one entry per piece, looking inside bundles too. */
@Environment(EnvType.CLIENT)
public final class GearScan {
    private GearScan() {}

    /**
     * One piece with how many copies were seen.
     *
     * @param bundled true when every copy sits inside a bundle
     */
    @Environment(EnvType.CLIENT)
    public record Agg(GearItem gear, int count, class_1799 icon, boolean bundled) {}

    /** Gear among {@code stacks} and inside their bundles, grouped by key in first-seen order. */
    public static List<Agg> scanStacks(List<class_1799> stacks) {
        Map<String, Agg> by = new LinkedHashMap<>();
        if (stacks == null) return new ArrayList<>();
        for (class_1799 s : stacks) {
            if (s == null || s.method_7960()) continue;
            add(by, s, false);
            class_9276 bc = s.method_57824(class_9334.field_49650);
            if (bc != null) for (class_1799 in : bc.method_59707().toList()) add(by, in, true);
        }
        return new ArrayList<>(by.values());
    }

    private static void add(Map<String, Agg> by, class_1799 s, boolean inBundle) {
        Optional<GearItem> g = GearParser.parse(s);
        if (g.isEmpty()) return;
        int n = Math.max(1, s.method_7947());
        by.merge(g.get().key(), new Agg(g.get(), n, s.method_7972(), inBundle),
                (a, b) -> new Agg(a.gear(), a.count() + b.count(), a.icon(), a.bundled() && b.bundled()));
    }
}
