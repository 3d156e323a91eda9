package cody.bgplus.client.tooltips;

import cody.bgplus.client.NetGuard;
import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.community.CommunityClient;
import cody.bgplus.client.config.ModConfig;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_124;
import net.minecraft.class_1799;
import net.minecraft.class_2479;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_9279;
import net.minecraft.class_9290;
import net.minecraft.class_9334;

import org.jetbrains.annotations.Nullable;

/**
 * "How good is this roll?" augmentation of existing item tooltips.
 *
 * Every hook is gated on {@link ServerGuard} and returns early when it is not allowed.
 * Everything is parsed from the item itself:
 *   - BGI gear  -> stat value + observed roll min/max, all % from exact math
 *   - runes     -> tier badge + "fits Tier N+ gear" nudge
 * An item is BGI gear iff the BGI data parses AND carries ITEM_ID; it is a rune iff it also
 * carries GEM_COLOR or its id starts with AUGMENT_ / RUNECARVING_. Roll percentages always
 * come from an observed min/max — no bracket heuristics.
 */
@Environment(EnvType.CLIENT)
public final class ItemTooltips {
    public static final boolean AVAILABLE = true;

    private ItemTooltips() {}

    private static int saveTick = 0;

    /** Whether the given modifier key is currently held (NONE is never held: it disables the key's feature). */
    public static boolean modHeld(ModConfig.TooltipKey k) {
        return switch (k) {
            case CONTROL -> class_437.method_25441();
            case SHIFT -> class_437.method_25442();
            case ALT -> class_437.method_25443();
            case NONE -> false;
        };
    }

    // ---- Toggle state (used only when itemTooltipsToggleCtrl is on) ----
    private static boolean ctrlLatched = false;
    private static boolean wasCtrlDown = false;

    /** Whether the roll-details panel is armed right now: the latched toggle in toggle
     *  mode, otherwise the held panel key. */
    public static boolean ctrlActive() {
        ModConfig cfg = ModConfig.get();
        return cfg.itemTooltipsToggleCtrl
                ? ctrlLatched
                : modHeld(cfg.tooltipPanelKey);
    }

    public static void register() {
        TooltipStats.load();
        TooltipItemDB.load();
        StatTiers.load();

        // Tracks the toggle key, persists the DB on a timer and periodically submits new ranges.
        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            // The panel key is read every tick, whether or not toggle mode is on.
            boolean ctrl = modHeld(ModConfig.get().tooltipPanelKey);
            // In toggle mode, a fresh key press while a screen is open flips the latch.
            if (ModConfig.get().itemTooltipsToggleCtrl) {
                // Only the tick where the key goes from up to down flips the latch, so holding the
                // key does not toggle it every tick.
                if (mc.field_1755 != null && ctrl && !wasCtrlDown) ctrlLatched = !ctrlLatched;
            }
            // Updated every tick, even outside toggle mode, so turning toggle mode on while the
            // key is held does not count as a fresh press.
            wasCtrlDown = ctrl;
            // Passive learning: once a second, the stacks of the open menu (container and inventory).
            if (saveTick % 20 == 0 && mc.field_1724 != null) observeStacks(mc.field_1724.field_7512.method_7602());

            if (++saveTick >= 1200) {      // ~60s flush cadence
                saveTick = 0;
                TooltipItemDB.saveIfDirty();
            }

            // 6000 ticks is about 5 minutes at 20 ticks per second. The counter runs even when
            // sync is off, and only the drain and submit are gated.
            if (++syncTick >= SYNC_TICKS) {
                syncTick = 0;
                ModConfig cfg = ModConfig.get();
                if (syncWanted(cfg)) {
                    // Pending ranges are drained only inside this branch, so nothing is taken from
                    // the pending list while sync is off.
                    List<CommunityClient.ItemStatRange> pending = TooltipItemDB.drainPendingRanges();
                    CommunityClient.submitItemStats(cfg.communityEndpointUrl, cfg.communityToken,
                            cfg.communityUsername, pending);
                }
            }
        });
        // Roll chips, then the details panel and the compare panel, on every item tooltip.
        ItemTooltipCallback.EVENT.register((stack, context, type, lines) -> {
            augment(stack, lines);
            List<class_2561> panel = buildPanel(stack);
            if (panel != null) lines.addAll(panel);
            List<class_2561> compare = TooltipCompare.panel(stack);
            if (compare != null) lines.addAll(compare);
        });
        // Saving on disconnect covers changes made since the last 60s flush.
        ClientPlayConnectionEvents.DISCONNECT.register((h, c) -> TooltipItemDB.saveIfDirty());

        // Item-range sync on join: fetch community ranges into the DB, then submit locally-seen
        // ranges. Deferred 25s on a daemon thread, then run on the client thread.
        ClientPlayConnectionEvents.JOIN.register((h, s, c) -> {
            Thread t = new Thread(() -> {
                // An interrupt only shortens the wait. The sync still runs afterward.
                try { Thread.sleep(25_000L); } catch (InterruptedException ignored) {}
                c.execute(() -> {
                    // The guard, the player and the config are re-checked after the delay, because
                    // any of them may have changed during the 25s wait.
                    if (!ServerGuard.isAllowed() || c.field_1724 == null) return;
                    ModConfig cfg = ModConfig.get();
                    if (!syncWanted(cfg)) return;
                    CommunityClient.fetchItemStats(cfg.communityEndpointUrl, cfg.communityToken,
                            ranges -> c.execute(() -> TooltipItemDB.setCommunity(ranges)));
                    // The submit starts right after the fetch is launched and does not wait for
                    // the fetched ranges to arrive.
                    CommunityClient.submitItemStats(cfg.communityEndpointUrl, cfg.communityToken,
                            cfg.communityUsername, TooltipItemDB.allLocalRanges());
                });
            }, "bgplus-tooltip-sync");
            // A daemon thread does not keep the JVM alive if the game exits during the 25s sleep.
            t.setDaemon(true);
            t.start();
        });
    }

    /** Item+stat sync runs only when the whole community pipeline is on for this player. */
    private static boolean syncWanted(ModConfig cfg) {
        // The cheap config checks run first. NetGuard.online() is consulted only when everything
        // else allows sync.
        return cfg.itemTooltipsEnabled && cfg.tooltipCommunitySync
                && !cfg.communityEndpointUrl.isBlank() && !cfg.communityToken.isBlank()
                && NetGuard.online();
    }

    /** Periodic sync interval: submit newly seen local ranges. */
    private static final int SYNC_TICKS = 6000; // ~5 min
    private static int syncTick = 0;

    /**
     * Hook fed inventory stacks the client sees, so observed extremes build up just from
     * playing. Each stack is re-validated here (observeStack requires BGI), so callers stay trivial.
     */
    public static void observeStacks(java.util.List<class_1799> stacks) {
        ModConfig cfg = ModConfig.get();
        if (!cfg.itemTooltipsEnabled) return;
        if (!ServerGuard.isAllowed()) return;
        if (class_310.method_1551().field_1687 == null) return;
        for (class_1799 stack : stacks) {
            if (stack == null || stack.method_7960()) continue;
            // Catching per stack lets one bad stack fail without stopping the loop over the rest.
            try { observeStack(stack); } catch (Exception ignored) {} // never let telemetry hurt inventory work
        }
    }

    private static void observeStack(class_1799 stack) {
        var result = dev.bnjc.bglib.BGIParser.parse(stack);
        if (!(result instanceof dev.bnjc.bglib.BGIParseResult.BGIParseSuccess<dev.bnjc.bglib.BGIData> s)) return;
        dev.bnjc.bglib.BGIData data = s.getValue();
        String itemId = data.getString(dev.bnjc.bglib.BGIField.ITEM_ID).orElse(null);
        if (itemId == null) return;
        // The lore scan happens only after the item is confirmed as BGI with an ITEM_ID.
        if (isRecipePreview(stack)) return;                          // item previews carry no rolls
        Integer revision = data.getInt(dev.bnjc.bglib.BGIField.REVISION_ID).orElse(null);
        List<StatObs> stats = extractStats(data);
        // A null revision is passed through unchanged to the DB.
        learn(itemId, revision, stats);
        learnAbilities(itemId, revision, data);
    }

    /** Feed learnable rolled stats into the local DB. A stat with NO recorded history on a
     *  socketed / corrupted item has an unknown base — never learned. */
    private static void learn(String itemId, Integer revision, List<StatObs> stats) {
        for (StatObs so : stats) {
            // Bases within 0.0001 of zero are skipped, so a stat that exists only through gems or
            // corruption never records a 0 into the observed min/max.
            if (!so.learnable() || !rolled(so)) continue;
            TooltipItemDB.observe(itemId, revision, so.def().name, so.base());
        }
    }

    // ===== Shared stat extraction — feeds both the learner and the live panel, so they
    // ===== can never disagree about what an item rolled. gems+corr are backed out of the
    // ===== history streams to get the base roll.

    @Environment(EnvType.CLIENT)
    record StatObs(TooltipStats.Def def, double total, double base, double gems, double corr, boolean learnable) {}

    static List<StatObs> extractStats(dev.bnjc.bglib.BGIData data) {
        // Empty socket slots alone do not make an item socketed. Only at least one gemstone blocks
        // learning for stats without history.
        boolean socketed = (Object) socketInfo(data) instanceof dev.bnjc.bglib.stream.object
                .GemSocketStreamObject g && !g.getGemstones().isEmpty();
        double corruption = data.getDouble(dev.bnjc.bglib.BGIField.CORRUPTION).orElse(0.0);
        List<StatObs> out = new ArrayList<>();
        for (TooltipStats.Def def : TooltipStats.defs().values()) {
            Double total = data.getDouble(def.name).orElse(null);
            if (total == null) continue;             // stat not on this item
            double gems = 0, corr = 0;
            boolean hasHistory = false;
            try {
                // The history field name is derived as HSTRY_ plus the stat name. A stat with no
                // matching constant falls into the IllegalArgumentException branch.
                var hf = dev.bnjc.bglib.BGIField.valueOf("HSTRY_" + def.name);
                if (data.getStream(hf).orElse(null) instanceof
                        dev.bnjc.bglib.stream.object.HistoryStreamObject h) {
                    hasHistory = true;
                    for (var gs : h.getGemStories()) gems += sumEntries(gs.entries());
                    for (var ms : h.getModStories()) {
                        double s = sumEntries(ms.entries());
                        // Only negative modifier sums are tested against corruption. Positive ones
                        // never count as corruption, and with no CORRUPTION field (read as 0.0)
                        // nothing is backed out.
                        if (s < 0 && corruption > 0) {
                            // Only count a negative modifier as corruption when its share of the
                            // remaining value matches the corruption percentage.
                            double others = total - s;
                            // Worked example: total 80 with a mod story summing to -20 gives
                            // others = 100 and a share of 20/100 = 0.2; with corruption 20 that
                            // matches 0.20 within 0.01, so corr becomes -20. The others > 1e-9
                            // guard avoids dividing by a zero or negative remainder.
                            if (others > 1e-9 && Math.abs(-s / others - corruption / 100.0) < 0.01) corr += s;
                        }
                    }
                }
            } catch (IllegalArgumentException ignored) {
                // Schema without this HSTRY_ field: unknown base.
            } catch (Exception ignored) {
                // Unreadable stream: same conservative fallback (unknown base).
            }
            // Subtracting a negative corr adds it back. For total 80, gems 10 and corr -20, base =
            // 80 - 10 + 20 = 90. Positive mod stories and unmatched negative ones are never
            // subtracted, so they stay inside base.
            double base = total - gems - corr;
            // History lets gems and corruption be backed out, so base is trusted. Without history,
            // base equals total, which is a true roll only on an item with no gemstones and no
            // corruption.
            boolean learnable = hasHistory || (!socketed && corruption <= 0.0);
            out.add(new StatObs(def, total, base, gems, corr, learnable));
        }
        return out;
    }

    private static boolean rolled(StatObs so) {
        // A tolerance absorbs floating-point residue from total - gems - corr, so a near-zero
        // leftover counts as unrolled.
        return Math.abs(so.base()) > 0.0001;
    }

    // ===== Public gear scoring: each line uses the same tier computation as the tooltip
    // (StatTiers.classify + tier), plus the item's BGI hash. roll01 is the weighted roll
    // quality; NaN when no min/max range is observed for anything on the item.

    /** One stat line; value is formatted as the tooltip would display it. */
    @Environment(EnvType.CLIENT)
    public record GearStatLine(String label, String key, String valueStr, int tier) {}

    @Environment(EnvType.CLIENT)
    public record GearScore(
            String itemId,
            String name,      // display name (formatting stripped)
            String rarity,
            int tier,         // item tier (BGI field or "Tier:" lore line)
            boolean profession,
            String className, // profession name, or the combat class name
            double roll01,    // weighted roll quality 0..1 (NaN = no known range)
            java.util.List<GearStatLine> stats,
            String key) {     // BGI fingerprint: sha256(bgi).hex[:16]

        /**
         * roll01 is NaN exactly when wTot was 0 in scoreStack.
         */
        public boolean rollKnown() { return !Double.isNaN(roll01); }
    }

    /** Score a stack; null when it isn't BGI gear. */
    @Nullable
    public static GearScore scoreStack(class_1799 stack) {
        if (stack == null || stack.method_7960()) return null;
        var result = dev.bnjc.bglib.BGIParser.parse(stack);
        if (!(result instanceof dev.bnjc.bglib.BGIParseResult.BGIParseSuccess<dev.bnjc.bglib.BGIData> s)) return null;
        dev.bnjc.bglib.BGIData data = s.getValue();
        String itemId = data.getString(dev.bnjc.bglib.BGIField.ITEM_ID).orElse(null);
        if (itemId == null) return null;
        Integer revision = data.getInt(dev.bnjc.bglib.BGIField.REVISION_ID).orElse(null);

        List<StatObs> all = extractStats(data);
        java.util.Set<String> presentKeys = new java.util.HashSet<>();
        // Keys of all extracted stats, zero totals included, feed classification.
        for (StatObs so : all) if (so.def() != null) presentKeys.add(so.def().name);
        String setName = data.getString(dev.bnjc.bglib.BGIField.SET).orElse(null);
        boolean equippable = combatEquippable(stack, itemId);

        StatTiers.Theme theme = StatTiers.classify(itemId, presentKeys, setName, equippable);

        TooltipItemDB.Entry known = TooltipItemDB.get(itemId, revision);
        var cfg = ModConfig.get();
        boolean weighted = cfg.tooltipWeightedRoll;
        double wSum = 0, wTot = 0;

        List<GearStatLine> lines = new ArrayList<>();
        for (StatObs so : all) {
            // Stats with a zero total or an unrolled base produce neither a line nor a weight.
            if (so.total() == 0 || !rolled(so)) continue;
            String key = so.def().name;
            int tier = StatTiers.tier(theme, key);
            String valueStr = TooltipStats.fmtValue(so.def(), TooltipStats.convert(key, so.base()));
            lines.add(new GearStatLine(so.def().statName, key, valueStr, tier));

            TooltipItemDB.MinMax mm = known == null ? null : known.stats.get(key);
            // A range with min == max is a single observed value and has no span to place the roll
            // in, so it adds nothing to the weighted mean.
            if (mm != null && mm.min != mm.max) {
                double pct = TooltipStats.percentage(key, so.base(), mm.min, mm.max);
                double w = weighted ? tierWeight(cfg, tier) : 1.0;
                wSum += w * pct;
                wTot += w;
            }
        }
        // Ability modifiers are weighted as tier 2.
        dev.bnjc.bglib.stream.object.AbilityStreamObject aso = abilityInfo(data);
        if (aso != null && aso.hasAbilities()) {
            for (dev.bnjc.bglib.stream.object.AbilityStreamObject.Ability a : aso.getAbilities()) {
                for (dev.bnjc.bglib.stream.object.AbilityStreamObject.Modifier m : a.modifiers()) {
                    // Abilities are scored with abilityPct, not TooltipStats.percentage, because
                    // their orientation comes from the modifier name.
                    Double pct = abilityPct(known, abilityKey(a, m), m.value(), lowerIsBetter(m.name()));
                    if (pct != null) {
                        double w = weighted ? tierWeight(cfg, 2) : 1.0;
                        wSum += w * pct;
                        wTot += w;
                    }
                }
            }
        }
        // NaN = "nothing to measure" — a null-range item must never read as a known-bad 0.
        double roll01 = wTot > 0 ? wSum / wTot : Double.NaN;

        boolean prof = theme.isProfession();
        String className = prof ? theme.profession() : theme.combatOr().name();

        return new GearScore(
                itemId, gearName(stack),
                data.getString(dev.bnjc.bglib.BGIField.RARITY).orElse(""),
                gearTier(data, stack), prof, className, roll01, lines, bgiHash(stack));
    }

    private static String gearName(class_1799 stack) {
        class_2561 cn = stack.method_57824(class_9334.field_49631);
        String s = cn != null ? cn.getString() : stack.method_7964().getString();
        // Each "§" plus the character after it is removed, then the result is trimmed. A null
        // string becomes "".
        return s == null ? "" : s.replaceAll("§.", "").trim();
    }

    /** Item tier: BGI TIER field first, then the lore's "Tier: N" line. */
    private static int gearTier(dev.bnjc.bglib.BGIData data, class_1799 stack) {
        // The first digit run wins, so "3" and "Tier 3" both give 3. A TIER value with no digits
        // gives 0 and falls through to the lore.
        int t = firstInt(data.getString(dev.bnjc.bglib.BGIField.TIER).orElse(null));
        if (t > 0) return t;
        class_9290 lore = stack.method_57824(class_9334.field_49632);
        if (lore != null) {
            for (class_2561 line : lore.comp_2400()) {
                String s = line.getString().replaceAll("§.", "").trim();
                // The match ignores case and covers exactly the 5 characters of "Tier:". The first
                // such line decides the result even when it holds no digits, which yields 0.
                // Example: "Tier: 4 (x)" gives 4.
                if (s.regionMatches(true, 0, "Tier:", 0, 5)) return firstInt(s.substring(5));
            }
        }
        return 0;
    }

    private static int firstInt(String s) {
        if (s == null) return 0;
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\d+").matcher(s);
        if (!m.find()) return 0;
        // A digit run too long for an int throws on parse and returns 0 instead of propagating.
        try { return Integer.parseInt(m.group()); } catch (Exception e) { return 0; }
    }

    /** sha256(raw bgi bytes).hex[:16], or null when the stack has no bgi byte array. */
    @Nullable
    private static String bgiHash(class_1799 stack) {
        try {
            class_9279 cd = stack.method_57824(class_9334.field_49628);
            if (cd == null) return null;
            class_2487 tag = cd.method_57461();
            // Any "bgi" entry that is not this tag type, including a missing one, gives null
            // rather than a hash.
            if (!(tag.method_10580("bgi") instanceof class_2479 bat)) return null;
            byte[] h = java.security.MessageDigest.getInstance("SHA-256").digest(bat.method_10521());
            StringBuilder sb = new StringBuilder(16);
            // 8 of the 32 digest bytes at two hex digits each give the 16-character key.
            for (int i = 0; i < 8; i++) sb.append(String.format("%02x", h[i]));
            return sb.toString();
        } catch (Throwable ignored) { return null; }
    }

    /** Combat gear: carries the equippable component, or is damageable without a profession id. */
    public static boolean combatEquippable(class_1799 stack, String itemId) {
        // && binds tighter than ||, so this reads as: has the component, or (damageable and no
        // profession from the id).
        return stack.method_57826(class_9334.field_54196)
                || stack.method_7963() && StatTiers.professionFromId(itemId) == null;
    }

    /** True when the stack holds a BGI rune/gemstone. */
    public static boolean isRune(class_1799 stack) {
        if (stack == null || stack.method_7960()) return false;
        var result = dev.bnjc.bglib.BGIParser.parse(stack);
        if (!(result instanceof dev.bnjc.bglib.BGIParseResult.BGIParseSuccess<dev.bnjc.bglib.BGIData> s)) return false;
        dev.bnjc.bglib.BGIData data = s.getValue();
        String itemId = data.getString(dev.bnjc.bglib.BGIField.ITEM_ID).orElse(null);
        return itemId != null && isRune(data, itemId);
    }

    /** True when this item carries at least one item ability. */
    public static boolean hasAbilities(class_1799 stack) {
        if (stack == null || stack.method_7960()) return false;
        var result = dev.bnjc.bglib.BGIParser.parse(stack);
        if (!(result instanceof dev.bnjc.bglib.BGIParseResult.BGIParseSuccess<dev.bnjc.bglib.BGIData> s)) return false;
        var aso = abilityInfo(s.getValue());
        return aso != null && aso.hasAbilities();
    }

    /** Raw dump of the held item's BGI data. Returns null if not BGI gear. */
    public static String debugDump() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return null;
        class_1799 stack = mc.field_1724.method_6047();
        if (stack.method_7960()) return null;
        var result = dev.bnjc.bglib.BGIParser.parse(stack);
        if (!(result instanceof dev.bnjc.bglib.BGIParseResult.BGIParseSuccess<dev.bnjc.bglib.BGIData> s)) return null;
        dev.bnjc.bglib.BGIData data = s.getValue();

        StringBuilder sb = new StringBuilder("=== BGI breakdown ===\n");
        sb.append("itemId: ").append(data.getString(dev.bnjc.bglib.BGIField.ITEM_ID).orElse("?"))
          .append("  revision: ").append(data.getInt(dev.bnjc.bglib.BGIField.REVISION_ID).map(String::valueOf).orElse("-")).append('\n');
        sb.append("tier: ").append(data.getString(dev.bnjc.bglib.BGIField.TIER).orElse("-"))
          .append("  rarity: ").append(data.getString(dev.bnjc.bglib.BGIField.RARITY).orElse("-"))
          .append("  gemColor: ").append(data.getString(dev.bnjc.bglib.BGIField.GEM_COLOR).orElse("-")).append('\n');
        sb.append("corruption: ").append(data.getDouble(dev.bnjc.bglib.BGIField.CORRUPTION).map(String::valueOf).orElse("-"))
          .append("  addsCorruption: ").append(data.getDouble(dev.bnjc.bglib.BGIField.ADDS_CORRUPTION).map(String::valueOf).orElse("-")).append('\n');

        // Runes / embedded gemstones socketed into this item.
        dev.bnjc.bglib.stream.object.GemSocketStreamObject sockets = socketInfo(data);
        if (sockets != null) {
            sb.append("sockets: empty=").append(sockets.getEmptySlots()).append('\n');
            for (var gem : sockets.getGemstones()) {
                sb.append("  gem: name='").append(gem.name()).append("' id=").append(gem.id())
                  .append(" type=").append(gem.type()).append(" color=").append(gem.color())
                  .append(" uuid=").append(gem.history()).append('\n');
            }
        }

        // Item abilities and their modifiers.
        var aso = abilityInfo(data);
        if (aso != null) {
            for (dev.bnjc.bglib.stream.object.AbilityStreamObject.Ability a : aso.getAbilities()) {
                sb.append("ability: ").append(a.id()).append(" (").append(a.castMode()).append(")\n");
                for (dev.bnjc.bglib.stream.object.AbilityStreamObject.Modifier m : a.modifiers()) {
                    sb.append("  ").append(m.name()).append(" = ").append(m.value()).append('\n');
                }
            }
        }

        for (TooltipStats.Def def : TooltipStats.defs().values()) {
            Double total = data.getDouble(def.name).orElse(null);
            if (total == null) continue;
            // %n gives a blank line before each stat header in the dump.
            sb.append(String.format(java.util.Locale.ROOT, "%n%s  total=%.6f%n", def.name, total));
            try {
                var hf = dev.bnjc.bglib.BGIField.valueOf("HSTRY_" + def.name);
                Object hs = data.getStream(hf).orElse(null);
                if (hs instanceof dev.bnjc.bglib.stream.object.HistoryStreamObject h) {
                    double og = h.hasOGStories() ? sumEntries(h.getOgStories()) : Double.NaN;
                    double gems = 0, mods = 0;
                    for (var gs : h.getGemStories()) gems += sumEntries(gs.entries());
                    for (var ms : h.getModStories()) mods += sumEntries(ms.entries());
                    // unexplained = total - og - gems - mods. For total 12, og 10, gems 1.5 and
                    // mods 0.5 it is 0. Without OG stories it prints NaN.
                    double delta = Double.isNaN(og) ? Double.NaN : (total - og - gems - mods);
                    sb.append(String.format(java.util.Locale.ROOT,
                            "  og=%.6f  gems=%.6f  mods=%.6f  unexplained=%.6f%n", og, gems, mods, delta));
                    // Full entry detail for every history story.
                    for (var e : h.getOgStories()) sb.append("    og entry: ").append(e.key()).append(" = ").append((Object) e.value()).append('\n');
                    for (var gs : h.getGemStories()) for (var e : gs.entries())
                        sb.append("    gem ").append(gs.key()).append(": ").append(e.key()).append(" = ").append((Object) e.value()).append('\n');
                    for (var ms : h.getModStories()) for (var e : ms.entries())
                        sb.append("    mod ").append(ms.key()).append(": ").append(e.key()).append(" = ").append((Object) e.value()).append('\n');
                } else {
                    sb.append("  (no history stream)\n");
                }
            } catch (IllegalArgumentException e) {
                sb.append("  (no HSTRY_ field in schema)\n");
            } catch (Exception e) {
                sb.append("  (history parse error: ").append(e.getMessage()).append(")\n");
            }
        }
        return sb.toString();
    }

    private static double sumEntries(java.util.List<dev.bnjc.bglib.stream.object
            .HistoryStreamObject.HistoryEntry> entries) {
        double s = 0;
        // Entries whose value is not a Number contribute nothing to the sum.
        for (var e : entries) if (e.value() instanceof Number n) s += n.doubleValue();
        return s;
    }

    // ===== Abilities: each (ability, modifier) pair is its own stat in TooltipItemDB,
    // keyed ABIL:<id>:<name>. The modifier name only decides whether lower is better. =====

    private static String abilityKey(dev.bnjc.bglib.stream.object.AbilityStreamObject.Ability a,
                                     dev.bnjc.bglib.stream.object.AbilityStreamObject.Modifier m) {
        // Example key: "ABIL:X:mana_cost". lowerIsBetterKey splits at the last ':' so it reads the
        // modifier name even when the id contains ':'.
        return "ABIL:" + a.id() + ":" + m.name();
    }

    /** Value orientation only: cooldown/cost-style modifiers improve downward; everything else upward. */
    private static boolean lowerIsBetter(String modifierName) {
        String n = modifierName.toLowerCase(java.util.Locale.ROOT);
        // Substring match on the lowercased name: any name containing "cooldown" or "cost"
        // anywhere counts as lower-is-better.
        return n.contains("cooldown") || n.contains("cost");
    }

    /** User-configurable tier weight (Primary/Secondary/Incidental/Useless). */
    private static double tierWeight(ModConfig cfg, int tier) {
        // Any tier other than 1, 2 or 3 gets the Useless weight. Negative config values clamp to
        // 0. If every contributing weight is 0, wTot stays 0 and the result is NaN or no verdict.
        int w = tier == 1 ? cfg.tooltipTierWeightPrimary
               : tier == 2 ? cfg.tooltipTierWeightSecondary
               : tier == 3 ? cfg.tooltipTierWeightIncidental
               : cfg.tooltipTierWeightUseless;
        return Math.max(0, w);
    }

    /** Orientation for a raw stat key; ability keys use the modifier name after the last ':'. */
    static boolean lowerIsBetterKey(String key) {
        int i = key.lastIndexOf(':');
        return lowerIsBetter(i < 0 ? key : key.substring(i + 1));
    }

    @Nullable
    private static dev.bnjc.bglib.stream.object.AbilityStreamObject abilityInfo(dev.bnjc.bglib.BGIData data) {
        try {
            Object o = data.getStream(dev.bnjc.bglib.BGIField.ABILITY).orElse(null);
            return o instanceof dev.bnjc.bglib.stream.object.AbilityStreamObject a ? a : null;
        } catch (Exception e) { return null; }
    }

    /** Package-level accessor for the ability stream. */
    @Nullable
    static dev.bnjc.bglib.stream.object.AbilityStreamObject abilityInfoPublic(dev.bnjc.bglib.BGIData data) {
        return abilityInfo(data);
    }

    /** Feed each (ability, modifier) as a stat keyed ABIL:<id>:<name>. */
    private static void learnAbilities(String itemId, Integer revision, dev.bnjc.bglib.BGIData data) {
        var aso = abilityInfo(data);
        if (aso == null) return;
        for (dev.bnjc.bglib.stream.object.AbilityStreamObject.Ability a : aso.getAbilities()) {
            for (dev.bnjc.bglib.stream.object.AbilityStreamObject.Modifier m : a.modifiers()) {
                TooltipItemDB.observe(itemId, revision, abilityKey(a, m), m.value());
            }
        }
    }

    /** 0..1 quality for an ability modifier vs its observed min/max, or null if unobserved. */
    @Nullable
    private static Double abilityPct(@Nullable TooltipItemDB.Entry known,
                                     String key, double value, boolean lowerBetter) {
        if (known == null) return null;
        TooltipItemDB.MinMax mm = known.stats.get(key);
        if (mm == null || mm.min == mm.max) return null;
        // Worked example: min 2, max 6, value 3 gives p = 0.25, and 0.75 when lower is better.
        // This function guarantees the 0..1 range only for values inside the observed extremes.
        double p = (value - mm.min) / (mm.max - mm.min);
        return lowerBetter ? 1.0 - p : p;
    }

    /** SNAKE_CASE -> "Snake Case" for the panel display; mixed-case ids without '_' stay as-is. */
    private static String prettyAbility(String id) {
        if (id == null) return "?";
        // Ids that are all caps, or that contain '_', are title-cased: "CHAIN_LIGHTNING" becomes
        // "Chain Lightning" and "SLASH" becomes "Slash". Mixed-case ids without '_' pass through.
        if (!id.contains("_") && !id.equals(id.toUpperCase(java.util.Locale.ROOT))) return id;
        StringBuilder sb = new StringBuilder();
        // Runs of '_' or spaces are one separator. The empty piece from a leading separator is
        // skipped.
        for (String w : id.toLowerCase(java.util.Locale.ROOT).split("[_ ]+")) {
            if (w.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        }
        return sb.toString();
    }

    private static dev.bnjc.bglib.stream.object.GemSocketStreamObject socketInfo(dev.bnjc.bglib.BGIData data) {
        try {
            Object o = data.getStream(dev.bnjc.bglib.BGIField.GEM_SOCKETS).orElse(null);
            return o instanceof dev.bnjc.bglib.stream.object.GemSocketStreamObject g ? g : null;
        } catch (Exception e) { return null; }
    }

    // ===== Shared helpers =====

    private static String tierOf(dev.bnjc.bglib.BGIData data, String itemId) {
        String t = data.getString(dev.bnjc.bglib.BGIField.TIER).orElse(null);
        if (t != null && !t.isBlank()) return t.trim();
        // Fallback for a missing or blank TIER: a trailing "_N" on the id, so "X_3" gives "3".
        // Otherwise the result is null and no rune-tier line is shown.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("_(\\d+)$").matcher(itemId);
        return m.find() ? m.group(1) : null;
    }

    private static boolean isRune(dev.bnjc.bglib.BGIData data, String itemId) {
        return data.getString(dev.bnjc.bglib.BGIField.GEM_COLOR).isPresent()
                || itemId.startsWith("AUGMENT_") || itemId.startsWith("RUNECARVING_");
    }

    /** True when the lore carries a crafting-recipe block (a craft preview, not an owned item).
     *  Preview rolls must never be learned. */
    private static boolean isRecipePreview(class_1799 stack) {
        class_9290 lore = stack.method_57824(class_9334.field_49632);
        if (lore == null) return false;
        for (class_2561 line : lore.comp_2400()) {
            String s = line.getString();
            if (s.contains("Left-Click to craft!")
                    || s.contains("Conditions:") || s.contains("Ingredients:")) return true;
        }
        return false;
    }

    // ===== Tooltip augmentation =====

    public static void augment(class_1799 stack, List<class_2561> lines) {
        ModConfig cfg = ModConfig.get();
        if (!cfg.itemTooltipsEnabled) return;
        if (!ServerGuard.isAllowed()) return;
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) return;

        var result = dev.bnjc.bglib.BGIParser.parse(stack);
        if (!(result instanceof dev.bnjc.bglib.BGIParseResult.BGIParseSuccess<dev.bnjc.bglib.BGIData> s)) return;
        dev.bnjc.bglib.BGIData data = s.getValue();
        String itemId = data.getString(dev.bnjc.bglib.BGIField.ITEM_ID).orElse(null);
        Integer revision = data.getInt(dev.bnjc.bglib.BGIField.REVISION_ID).orElse(null);
        if (itemId == null) return;

        // Craft preview tooltip: no owned rolls to show or learn.
        for (class_2561 line : lines) {
            String text = line.getString();
            if (text.contains("Left-Click to craft!")
                    || text.contains("Conditions:") || text.contains("Ingredients:")) return;
        }

        List<StatObs> all = extractStats(data);
        // Learning runs before the DB lookup on line 596, so the lookup comes after this item's
        // own rolls have been offered to the DB.
        learn(itemId, revision, all);
        learnAbilities(itemId, revision, data);
        // Returning here also skips the hint, since there are no stat lines to chip.
        if (all.isEmpty()) return;    // pure abilities item: learned above, nothing to chip

        TooltipItemDB.Entry known = TooltipItemDB.get(itemId, revision);
        List<StatObs> active = new ArrayList<>();
        for (StatObs so : all) if (so.total() != 0) active.add(so);

        // Inline chips only — bars live exclusively on the panel.
        addChips(lines, active, known);

        // The hint only matters while the panel is not armed.
        if (!ctrlActive() && cfg.itemTooltipsHint && !active.isEmpty()
                && cfg.tooltipPanelKey != ModConfig.TooltipKey.NONE) {
            insertHint(lines);
        }
    }

    // ===== Roll-details panel =====

    /** Build the breakdown panel for the hovered item. Returns null when off / not allowed /
     *  not BGI / panel not armed. */
    public static @Nullable List<class_2561> buildPanel(class_1799 stack) {
        ModConfig cfg = ModConfig.get();
        if (!cfg.itemTooltipsEnabled) return null;
        // The armed check comes before parsing, so the panel costs almost nothing while it is not
        // shown.
        if (!ctrlActive()) return null;
        if (!ServerGuard.isAllowed()) return null;
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || stack == null || stack.method_7960()) return null;

        var result = dev.bnjc.bglib.BGIParser.parse(stack);
        if (!(result instanceof dev.bnjc.bglib.BGIParseResult.BGIParseSuccess<dev.bnjc.bglib.BGIData> s)) return null;
        dev.bnjc.bglib.BGIData data = s.getValue();
        String itemId = data.getString(dev.bnjc.bglib.BGIField.ITEM_ID).orElse(null);
        Integer revision = data.getInt(dev.bnjc.bglib.BGIField.REVISION_ID).orElse(null);
        if (itemId == null || isRecipePreview(stack)) return null; // not owned gear

        List<StatObs> all = extractStats(data);
        dev.bnjc.bglib.stream.object.AbilityStreamObject aso = abilityInfo(data);
        boolean hasAbilities = aso != null && aso.hasAbilities();
        if (all.isEmpty() && !hasAbilities) return null;

        TooltipItemDB.Entry known = TooltipItemDB.get(itemId, revision);
        List<StatObs> active = new ArrayList<>();
        List<StatObs> zeros = new ArrayList<>();
        // Zero-total stats are kept apart so they can be listed under the range key without
        // affecting the verdict.
        for (StatObs so : all) (so.total() != 0 ? active : zeros).add(so);
        boolean shift = modHeld(cfg.tooltipRangeKey);

        List<class_2561> panel = new ArrayList<>();
        panel.add(class_2561.method_43470("Original Stats").method_27692(class_124.field_1065)
                .method_27694(st -> st.method_10978(false)));

        // Overall verdict = weighted mean of per-stat roll quality against the observed
        // min/max; weights come from the stat tiers when weighting is enabled.
        boolean weighted = cfg.tooltipWeightedRoll;
        java.util.Set<String> presentKeys = new java.util.HashSet<>();
        for (StatObs so : all) if (so.def() != null) presentKeys.add(so.def().name);
        String setName = data.getString(dev.bnjc.bglib.BGIField.SET).orElse(null);
        StatTiers.Theme theme = StatTiers.classify(itemId, presentKeys, setName, combatEquippable(stack, itemId));
        double wSum = 0, wTot = 0;
        for (StatObs so : active) {
            if (!rolled(so)) continue;
            TooltipItemDB.MinMax mm = known == null ? null : known.stats.get(so.def().name);
            if (mm == null || mm.min == mm.max) continue;
            double pct = TooltipStats.percentage(so.def().name, so.base(), mm.min, mm.max);
            double w = weighted ? tierWeight(cfg, StatTiers.tier(theme, so.def().name)) : 1.0;
            wSum += w * pct;
            wTot += w;
        }
        if (hasAbilities) {
            for (var a : aso.getAbilities()) for (var m : a.modifiers()) {
                Double pct = abilityPct(known, abilityKey(a, m), m.value(), lowerIsBetter(m.name()));
                if (pct != null) {
                    // The same fixed tier 2 weight as in scoreStack, so the panel verdict and
                    // GearScore.roll01 agree.
                    double w = weighted ? tierWeight(cfg, 2) : 1.0; // abilities are tier 2
                    wSum += w * pct;
                    wTot += w;
                }
            }
        }
        // No observed ranges -> no verdict line at all, rather than a misleading 0%.
        if (wTot > 0) {
            panel.add(TooltipStats.verdictLine(wSum / wTot).method_27661().method_27694(st -> st.method_10978(false)));
        }

        for (StatObs so : active) {
            // Unrolled here means the base is near zero while the total is not, so the whole value
            // comes from runes.
            if (!rolled(so)) {
                // Unrolled stat: the item has it but its base doesn't roll it — it comes from a rune.
                double now = TooltipStats.convert(so.def().name, so.total());
                String suffix = "PERCENTAGE".equals(so.def().valueType) ? "%" : "";
                panel.add(class_2561.method_43470("  " + so.def().statNameRaw + ": ").method_27692(class_124.field_1080)
                        .method_10852(class_2561.method_43470(String.format(java.util.Locale.ROOT, "%s%.2f%s", now >= 0 ? "+" : "", now, suffix))
                                .method_27692(class_124.field_1063))
                        .method_10852(class_2561.method_43470(" (rune only)").method_27692(class_124.field_1063))
                        .method_27694(st -> st.method_10978(false)));
                continue;
            }
            class_2561 line = TooltipStats.statLine(so.def(), so.base());
            // corr is non-zero only when a modifier matched the corruption share in extractStats.
            if (so.corr() != 0) {
                double now = TooltipStats.convert(so.def().name, so.total());
                line = line.method_27661()
                        .method_10852(class_2561.method_43470(String.format(java.util.Locale.ROOT, " (now %s%.2f corrupted)", now >= 0 ? "+" : "", now))
                                .method_27692(class_124.field_1079))
                        .method_27694(st -> st.method_10978(false));
            }
            if (so.gems() != 0) {
                double g = TooltipStats.convert(so.def().name, so.gems());
                line = line.method_27661()
                        .method_10852(class_2561.method_43470(String.format(java.util.Locale.ROOT, " (%s%.2f from runes)", g >= 0 ? "+" : "", g))
                                .method_27692(class_124.field_1063))
                        .method_27694(st -> st.method_10978(false));
            }
            panel.add(line);
            TooltipItemDB.MinMax mm = known == null ? null : known.stats.get(so.def().name);
            if (mm != null && mm.min != mm.max) {
                double pct = TooltipStats.percentage(so.def().name, so.base(), mm.min, mm.max);
                panel.add(TooltipStats.barLine(pct).method_27661().method_27694(st -> st.method_10978(false)));
            }
            // Under the range key, the range also shows when min == max, even though no bar was
            // drawn above.
            if (shift && mm != null) {
                panel.add(class_2561.method_43470("   range ").method_27692(class_124.field_1063)
                        .method_10852(TooltipStats.rangeText(so.def(), mm.min, mm.max))
                        .method_27694(st -> st.method_10978(false)));
            }
        }

        // Item abilities and their modifiers.
        if (hasAbilities) {
            panel.add(class_2561.method_43470("Abilities").method_27692(class_124.field_1065)
                    .method_27694(st -> st.method_10978(false)));
            for (var a : aso.getAbilities()) {
                panel.add(class_2561.method_43470(" " + prettyAbility(a.id())).method_27692(class_124.field_1068)
                        .method_10852(class_2561.method_43470("  (" + a.castMode() + ")").method_27692(class_124.field_1063))
                        .method_27694(st -> st.method_10978(false)));
                for (var m : a.modifiers()) {
                    String key = abilityKey(a, m);
                    boolean lower = lowerIsBetter(m.name());
                    panel.add(class_2561.method_43470("  " + m.name() + ": ").method_27692(class_124.field_1080)
                            .method_10852(class_2561.method_43470(String.format(java.util.Locale.ROOT, "%.2f", m.value())).method_27692(class_124.field_1077))
                            .method_10852(lower ? class_2561.method_43470(" (lower = better)").method_27692(class_124.field_1063) : class_2561.method_43473())
                            .method_27694(st -> st.method_10978(false)));
                    Double pct = abilityPct(known, key, m.value(), lower);
                    if (pct != null) {
                        panel.add(TooltipStats.barLine(pct).method_27661().method_27694(st -> st.method_10978(false)));
                    }
                    if (shift && known != null) {
                        TooltipItemDB.MinMax mm = known.stats.get(key);
                        if (mm != null) {
                            panel.add(class_2561.method_43470("   range ").method_27692(class_124.field_1063)
                                    .method_10852(class_2561.method_43470(mm.min == mm.max
                                                    ? String.format(java.util.Locale.ROOT, "%.2f", mm.min)
                                                    : String.format(java.util.Locale.ROOT, "%.2f - %.2f", mm.min, mm.max))
                                            .method_27692(class_124.field_1060))
                                    .method_27694(st -> st.method_10978(false)));
                        }
                    }
                }
            }
        }

        // Rune / embedded gemstone summary.
        dev.bnjc.bglib.stream.object.GemSocketStreamObject sockets = socketInfo(data);
        // The section is skipped when the socket stream has neither gemstones nor empty slots.
        if (sockets != null && (!sockets.getGemstones().isEmpty() || !sockets.getEmptySlots().isEmpty())) {
            StringBuilder sb = new StringBuilder("Runes: ");
            if (sockets.getGemstones().isEmpty()) {
                sb.append(sockets.getEmptySlots().size()).append(" empty slot").append(sockets.getEmptySlots().size() == 1 ? "" : "s");
            } else {
                boolean first = true;
                for (var gem : sockets.getGemstones()) {
                    if (!first) sb.append(", ");
                    sb.append(gem.name() == null ? "?" : gem.name().replaceAll("§.", "")); // strip formatting codes
                    first = false;
                }
                if (!sockets.getEmptySlots().isEmpty()) sb.append(" · ").append(sockets.getEmptySlots().size()).append(" empty");
            }
            panel.add(class_2561.method_43470(sb.toString()).method_27692(class_124.field_1080)
                    .method_27694(st -> st.method_10978(false)));
        }

        // Rune role — which gear tier it fits.
        if (isRune(data, itemId)) {
            String tier = tierOf(data, itemId);
            if (tier != null) {
                // Purely numeric tiers get the "Fits Tier N+ gear" wording. Any other text is
                // shown raw.
                String msg = tier.chars().allMatch(Character::isDigit)
                        ? "Fits Tier " + tier + "+ gear" : "Tier: " + tier;
                panel.add(class_2561.method_43470(msg).method_27692(class_124.field_1075)
                        .method_27694(st -> st.method_10978(false)));
            }
        }

        // Stats the item rolls 0 on — only under the range key.
        if (shift && !zeros.isEmpty()) {
            panel.add(class_2561.method_43470("Not rolled on this item:").method_27692(class_124.field_1063)
                    .method_27694(st -> st.method_10978(false)));
            for (StatObs so : zeros) {
                panel.add(class_2561.method_43470(" " + so.def().statName + ": 0").method_27692(class_124.field_1063)
                        .method_27694(st -> st.method_10978(false)));
            }
        } else if (!shift && (!zeros.isEmpty() || wTot > 0)) {
            // Show the hint only when the range key would reveal something.
            panel.add(class_2561.method_43470("[+Shift] ranges & unrolled stats").method_27692(class_124.field_1063)
                    .method_27694(st -> st.method_10978(false)));
        }
        return panel;
    }

    /**
     * Append a compact roll percentage to each matching stat line in the tooltip. The roll
     * is the position between the item's observed min/max. Skips unrolled stats and stats
     * without a usable observed range.
     */
    private static void addChips(List<class_2561> lines, List<StatObs> active,
                                 @Nullable TooltipItemDB.Entry known) {
        // With no DB entry there are no ranges, so no chips are added.
        if (known == null || active.isEmpty()) return;
        java.util.Set<String> done = new java.util.HashSet<>();
        // Starting at 1 keeps the first tooltip line from ever getting a chip. Each line gets at
        // most one chip because of the break. Each stat is matched at most once because of done.
        // When several stat names appear in one line, the first stat in active order wins.
        for (int i = 1; i < lines.size(); i++) {
            String text = lines.get(i).getString();
            for (StatObs so : active) {
                if (done.contains(so.def().name)) continue;
                if (so.def().statName == null || so.def().statName.isBlank()) continue;
                if (!text.contains(so.def().statName)) continue;
                // Unrolled stats and stats without a usable range are still marked done on their
                // first matching line, so a later line that also contains the name cannot pick
                // them up.
                if (!rolled(so)) { done.add(so.def().name); continue; }
                TooltipItemDB.MinMax mm = known.stats.get(so.def().name);
                if (mm == null || mm.min == mm.max) { done.add(so.def().name); continue; }
                double pct = TooltipStats.percentage(so.def().name, so.base(), mm.min, mm.max);
                lines.set(i, lines.get(i).method_27661()
                        .method_10852(class_2561.method_43470(" ").method_27694(st -> st.method_10978(false)))
                        .method_10852(TooltipStats.percentText(pct).method_27661().method_27694(st -> st.method_10978(false))));
                done.add(so.def().name);
                break;
            }
        }
    }

    /** Index of the first "Tier:" or ">| " line, or the end of the list when there is none. */
    private static int anchorIndex(List<class_2561> lines) {
        for (int i = 0; i < lines.size(); i++) {
            String s = lines.get(i).getString().trim();
            if (s.startsWith("Tier:") || s.startsWith(">| ")) return i;
        }
        return lines.size();
    }

    /** Insert the roll-details hint plus a blank line just before the "Tier:" line, if any. */
    private static void insertHint(List<class_2561> lines) {
        String keyName = switch (ModConfig.get().tooltipPanelKey) {
            case CONTROL -> "Ctrl";
            case SHIFT -> "Shift";
            case ALT -> "Alt";
            case NONE -> "";
        };
        String label = ModConfig.get().itemTooltipsToggleCtrl
                ? "[Tap " + keyName + "] roll details"
                : "[" + keyName + "] roll details";
        class_2561 hint = class_2561.method_43470(label).method_27692(class_124.field_1080)
                .method_27694(st -> st.method_10978(false));
        // With no "Tier:" line the hint is not inserted at all.
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).getString().trim().startsWith("Tier:")) {
                // Both inserts use index i, so the hint ends up first, the blank line second, and
                // the Tier line after them.
                lines.add(i, class_2561.method_43473()); // blank spacer line after the hint
                lines.add(i, hint);
                return;
            }
        }
    }
}
