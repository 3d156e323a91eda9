package cody.bgplus.client.rune;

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

/** Groups container stacks into runes, one entry per rune key, looking inside bundles too. */
@Environment(EnvType.CLIENT)
public final class RuneScan {
    private RuneScan() {}

    /** One rune kind with how many copies were seen and a stack to draw. */
    @Environment(EnvType.CLIENT)
    public record Agg(RuneEntry rune, int count, class_1799 icon) {}

    /** Runes among {@code stacks} and inside their bundles, grouped by key in first-seen order. */
    public static List<Agg> scanStacks(List<class_1799> stacks) {
        Map<String, Agg> by = new LinkedHashMap<>();
        if (stacks == null) return new ArrayList<>();
        for (class_1799 s : stacks) {
            if (s == null || s.method_7960()) continue;
            add(by, s);
            class_9276 bc = s.method_57824(class_9334.field_49650);
            if (bc != null) for (class_1799 in : bc.method_59707().toList()) add(by, in);
        }
        return new ArrayList<>(by.values());
    }

    private static void add(Map<String, Agg> by, class_1799 s) {
        Optional<RuneEntry> r = RuneParser.parse(s);
        if (r.isEmpty()) return;
        by.merge(r.get().key(), new Agg(r.get(), Math.max(1, s.method_7947()), s.method_7972()),
                (a, b) -> new Agg(a.rune(), a.count() + b.count(), a.icon()));
    }
}
