package cody.bgplus.client.dungeon;

import cody.bgplus.client.ProfessionTracker;
import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.SessionTracker;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.hud.BgplusHud;
import cody.bgplus.client.hud.EditableWidget;
import cody.bgplus.client.hud.HudEditorRegistry;
import cody.bgplus.client.mixin.BossHealthOverlayAccessor;
import cody.bgplus.client.stats.TrackedDimension;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import me.shedaniel.autoconfig.AutoConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1531;
import net.minecraft.class_1657;
import net.minecraft.class_238;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_345;
import net.minecraft.class_4587;

/**
 * The Dungeon Run Recorder. A run starts the moment the player enters a dungeon dimension and ends
 * when they leave it. While one is active, {@link #tick} measures duration (now minus start) and
 * watches the {@link SessionTracker#coins() session coin count} for its delta.
 *
 * <p>Boss appearances and deaths are detected from the boss bars: a bar whose name matches
 * {@link ModConfig#bossTimerNames} counts as a boss, and the boss is considered dead once its bar is
 * gone. The first two bosses seen drive the boss 1 / boss 2 splits.</p>
 *
 * <p>The rendered card shows the dungeon title with the run style right-aligned on top, a scaled-up
 * run timer centered, then kills + coins earned, and boss 1 / boss 2 splits (a boss row reads "--"
 * until that boss spawns). Movable and scalable via the HUD editor; the same card renders as the
 * editor preview.</p>
 */
@Environment(EnvType.CLIENT)
public final class DungeonRunFeature implements EditableWidget {

    /**
     * Starts empty so the first tick always goes through onDimChange, and a run starts if the
     * player is already in a dungeon.
     */
    private String  lastDim = "";
    private long    lastSessionCoins = 0;
    /**
     * Reset to true at each run start, so a death is counted only on an alive-to-dead edge within
     * the run.
     */
    private boolean wasAlive = true;

    /** Boss bars already counted this run. */
    private final Set<UUID> seenBoss = new HashSet<>();
    /** First and second boss in spawn order — drives the boss 1 / boss 2 splits. */
    private UUID boss1Uuid, boss2Uuid;

    /** XP-confirmed kill window. */
    private static final long KILL_WINDOW_MS = 1500L;

    /** Ids of living, non-player, non-armor-stand entities within 28 blocks of the player. */
    private final Set<Integer> nearbyIds = new HashSet<>();
    /** Detected-death timestamps awaiting the next maxGain ↑. */
    private final ArrayDeque<Long> unconfirmedDeaths = new ArrayDeque<>();
    /** Max {@code lastXpGainMs} across {@link ProfessionTracker#professions} last tick. */
    private long lastMaxXpGainMs = 0;
    /** Wall-clock of the last new max-gain. */
    private long lastXpGainAt = 0;

    // ===== Card geometry (unscaled px; scale stretches it) =====
    private static final int PANEL_W = 158, BG = 0xC8101014, NAME = 0xFFFFD24A,
            WHITE = 0xFFE8EEF2, GREEN = 0xFF5DCA8F, MUTED = 0xFF7D8A93, ACCENT = 0xFFFFD24A;

    public void register() {
        // Load persisted runs so history survives a restart.
        DungeonRunTracker.load();

        // Conclude a run that is still open when the connection drops, and reset the dimension
        // memory so the next session detects a fresh dungeon entry.
        ClientPlayConnectionEvents.DISCONNECT.register((h, c) -> { if (DungeonRunTracker.current != null) endRun(System.currentTimeMillis()); lastDim = ""; });

        ClientTickEvents.END_CLIENT_TICK.register(this::tick);
        BgplusHud.register((g, delta) -> {
            // The editor draws its own preview, so drawing here too would show the card twice.
            if (HudEditorRegistry.isEditorOpen()) return;          // editor draws its own preview
            class_310 mc = class_310.method_1551();
            if (mc.field_1724 == null || !ServerGuard.isAllowed()) return;
            ModConfig cfg = ModConfig.get();
            if (!cfg.dungeonRecorderEnabled || !cfg.dungeonHudEnabled) return;
            DungeonRun run = DungeonRunTracker.current;
            if (run == null) return;
            renderWidget(g, mc, cfg, run, false);
        });
        HudEditorRegistry.register(this);
    }

    private void tick(class_310 mc) {
        if (!ServerGuard.isAllowed()) return;
        ModConfig cfg = ModConfig.get();
        if (!cfg.dungeonRecorderEnabled) return;
        if (mc.field_1724 == null || mc.field_1687 == null) return;
        long now = System.currentTimeMillis();

        // ---- Dimension transition: dungeon entry/exit drives run start/end ----
        String dim = mc.field_1687.method_27983().method_29177().toString();
        // onDimChange runs before lastDim is updated, so a run ended here is closed before this
        // tick records anything into it.
        if (!dim.equals(lastDim)) { onDimChange(cfg, dim, now); lastDim = dim; }

        DungeonRun run = DungeonRunTracker.current;
        if (run == null) return;

        // ---- Coins: session coin-count delta over the run ----
        long sc = SessionTracker.coins();
        // Only increases are credited. The baseline still follows decreases, so a later gain is
        // measured from the lower value.
        if (sc > lastSessionCoins) run.coins += sc - lastSessionCoins;
        lastSessionCoins = sc;

        // ---- Deaths: alive→dead edge ----
        boolean alive = mc.field_1724.method_6032() > 0f && !mc.field_1724.method_29504();
        if (wasAlive && !alive) run.deaths++;
        wasAlive = alive;

        // ---- Boss detection from the boss bars ----
        pollBossBars(mc, cfg, run, now);

        // ---- Kills: nearby-entity disappearance, confirmed by an XP gain across any profession
        detectKills(mc, run, now);
    }

    /** Watch mobs near the player; charge a kill only when a death is XP-confirmed by
     *  the shared-max maxGain ↑ within {@link #KILL_WINDOW_MS}. */
    private void detectKills(class_310 mc, DungeonRun run, long now) {
        long maxGain = maxXpGainMs();
        // Besides a new maximum, the gain must be under 2s old. A stale timestamp that only now
        // becomes the maximum is therefore not taken as a fresh gain.
        boolean xpGained = maxGain > lastMaxXpGainMs && (now - maxGain) < 2000L;
        lastMaxXpGainMs = maxGain;
        if (xpGained) lastXpGainAt = now;

        Set<Integer> present = new HashSet<>();
        class_238 box = mc.field_1724.method_5829().method_1014(28.0);
        for (class_1297 ent : mc.field_1687.method_8335(mc.field_1724, box)) {
            if (ent instanceof class_1309 le && !(ent instanceof class_1657)
                    && !(ent instanceof class_1531) && le.method_5805()) {
                present.add(le.method_5628());
            }
        }
        // Ids from the previous tick that are missing now count as deaths. A mob that leaves the
        // 28-block box or unloads counts the same way.
        for (int id : nearbyIds) {
            if (present.contains(id)) continue;
            // A disappearance right after an XP gain is a kill; otherwise hold it for a later gain.
            if (now - lastXpGainAt <= KILL_WINDOW_MS) run.kills++;
            else unconfirmedDeaths.addLast(now);
        }
        nearbyIds.clear();
        nearbyIds.addAll(present);
        // Expire stale unconfirmed deaths (pushed beyond their useful credit window).
        while (!unconfirmedDeaths.isEmpty() && now - unconfirmedDeaths.peekFirst() > KILL_WINDOW_MS) {
            unconfirmedDeaths.pollFirst();
        }
        // A maxGain ↑ that didn't immediately follow a visible death may be a slow-death credit
        // for the most recent unconfirmed kill. One pops, one is charged.
        if (xpGained && !unconfirmedDeaths.isEmpty()) {
            unconfirmedDeaths.pollLast();
            run.kills++;
        }
    }

    /** The most recent XP-gain timestamp across any profession; 0 if none have ever gained. */
    private static long maxXpGainMs() {
        long max = 0;
        for (ProfessionTracker.Entry e : ProfessionTracker.professions) {
            if (e.lastXpGainMs > max) max = e.lastXpGainMs;
        }
        return max;
    }

    private void onDimChange(ModConfig cfg, String dim, long now) {
        DungeonRun cur = DungeonRunTracker.current;
        // The run stays open while the dimension key ends with the run's id. Any other dimension
        // ends it.
        if (cur != null && !dim.endsWith(cur.dimId)) { endRun(now); cur = null; }  // left the dungeon
        // Moving straight from one dungeon into another ends the old run and starts the new one in
        // the same call.
        if (cur == null) {
            TrackedDimension t = TrackedDimension.from(dim);
            if (t != null && t.isDungeon()) startRun(cfg, t, now);              // entered the dungeon
        }
    }

    private void startRun(ModConfig cfg, TrackedDimension t, long now) {
        DungeonRun r = new DungeonRun();
        r.dungeon = t.displayName; r.dimId = t.id;
        // Stamp style from current config.
        r.style = (cfg.dungeonRunStyle != null && !cfg.dungeonRunStyle.isBlank()) ? cfg.dungeonRunStyle : "Run";
        r.startMs = now;
        // These baselines keep coins earned and XP gained before entry from counting toward the
        // new run.
        lastSessionCoins = SessionTracker.coins();
        wasAlive = true;
        seenBoss.clear(); boss1Uuid = null; boss2Uuid = null;
        nearbyIds.clear();
        unconfirmedDeaths.clear();
        // Seeding the XP baseline means a gain recorded earlier is not read as a new one on the
        // first tick.
        lastMaxXpGainMs = maxXpGainMs();
        lastXpGainAt = 0;
        DungeonRunTracker.current = r;
    }

    private void endRun(long now) {
        DungeonRun r = DungeonRunTracker.current;
        if (r == null) return;
        r.endMs = now;
        // A run counts as completed only if the second boss's bar disappeared before exit.
        r.completed = r.boss2EndMs > 0; // second boss resolved => completed
        // Only store runs lasting at least 10s or that reached a boss.
        if (r.durationMs() >= 10_000 || r.boss1StartMs > 0) DungeonRunTracker.addRun(r);
        DungeonRunTracker.current = null;
    }

    /**
     * Count boss bars as bosses and timestamp their deaths. Iterates the boss bars tracked by the
     * boss bar overlay; a bar matching the configured {@code bossTimerNames} patterns is a boss
     * (registered once). A boss is considered dead the poll its bar is no longer present.
     */
    private void pollBossBars(class_310 mc, ModConfig cfg, DungeonRun run, long now) {
        if (mc.field_1705 == null) return;
        Map<UUID, class_345> events =
                ((BossHealthOverlayAccessor) mc.field_1705.method_1740()).bgplus_getEvents();
        Set<UUID> present = new HashSet<>();
        for (Map.Entry<UUID, class_345> e : events.entrySet()) {
            if (!isBoss(cfg, e.getValue().method_5414().getString())) continue;
            present.add(e.getKey());
            // add returns false for a bar already seen, so each bar is registered once. Only the
            // first two distinct bosses get split slots, and later ones are ignored.
            if (seenBoss.add(e.getKey())) {        // first sighting of this boss
                if (run.boss1StartMs == 0) { run.boss1StartMs = now; boss1Uuid = e.getKey(); }
                else if (run.boss2StartMs == 0) { run.boss2StartMs = now; boss2Uuid = e.getKey(); }
            }
        }
        // A boss's end is stamped once, on the first poll where its bar is absent. A bar renamed
        // so it no longer matches also counts as gone.
        if (boss1Uuid != null && run.boss1EndMs == 0 && !present.contains(boss1Uuid)) run.boss1EndMs = now;
        if (boss2Uuid != null && run.boss2EndMs == 0 && !present.contains(boss2Uuid)) run.boss2EndMs = now;
    }

    /** True when {@code barName} (legacy formatting stripped) contains any configured boss pattern. */
    private static boolean isBoss(ModConfig cfg, String barName) {
        // The patterns are a comma-separated list matched as case-insensitive substrings. Blank
        // entries are skipped.
        String names = cfg.bossTimerNames; if (names == null || names.isBlank()) return false;
        String hay = clean(barName).toLowerCase(Locale.ROOT);
        for (String n : names.split(",")) { String needle = n.trim().toLowerCase(Locale.ROOT);
            if (!needle.isEmpty() && hay.contains(needle)) return true; }
        return false;
    }

    /**
     * Strips section-sign colour and format codes (0-9, a-f, k-o, r) so they can't split a pattern
     * match.
     */
    private static String clean(String s) { return s == null ? "" : s.replaceAll("(?i)§[0-9A-FK-OR]", "").trim(); }

    /** Panel height in unscaled pixels. Used both for drawing and for the editor hit rect. */
    private static int panelH(class_327 tr) {
        int lh = tr.field_2000;
        // Must equal the row advances in renderWidget plus 4px of bottom padding. With lh 9:
        // 9+3+14+3+9+3+1+2+9+1+9+4 = 67.
        return lh + 3 + Math.round(lh * 1.5f) + 3 + lh + 3 + 1 + 2 + lh + 1 + lh + 4;
    }

    /** Draw the card (dungeon line, scaled run timer, 3 rows) at the configured fractional
     *  position + scale. {@code sample=true} uses illustrative values for the editor preview. */
    static void renderWidget(class_332 g, class_310 mc, ModConfig cfg, DungeonRun run, boolean sample) {
        class_327 tr = mc.field_1772;
        int lh = tr.field_2000;
        long now = System.currentTimeMillis();
        String dungeon = sample ? "Krognar's Bastion" : (run.dungeon.isEmpty() ? "Dungeon" : run.dungeon);
        String style   = sample ? "Boss Rush" : run.style;
        long   dur     = sample ? 272_000L : run.durationMs();
        int    kills   = sample ? 84 : run.kills;
        long   coins   = sample ? 12_400L : run.coins;

        int screenW = mc.method_22683().method_4486(), screenH = mc.method_22683().method_4502();
        int baseX = (int) (cfg.dungeonHudX * screenW), baseY = (int) (cfg.dungeonHudY * screenH);
        // The scale is floored at 0.5. bounds and scale() use the same floor, so the hit rect
        // matches the drawn card.
        float scale = Math.max(0.5f, cfg.dungeonHudScale);
        int totalH = panelH(tr), rightX = PANEL_W - 6;

        class_4587 pose = g.method_51448();
        pose.method_22903();
        // Translates to the fractional screen position. The z offset of 200 lifts the card in
        // depth.
        pose.method_46416(baseX, baseY, 200);
        pose.method_22905(scale, scale, 1f);
        g.method_25294(-3, -3, PANEL_W - 3, totalH - 3, BG);          // padded by 3 so text stays inside
        // A 2px accent stripe down the left edge of the background.
        g.method_25294(-3, -3, -1, totalH - 3, NAME);

        int y = 0;
        // Row 1 — dungeon title (left) · run style (right)
        g.method_51433(tr, "\u2694 " + dungeon, 0, y, NAME, true);
        g.method_51433(tr, style, rightX - tr.method_1727(style), y, MUTED, true);

        // Row 2 — run timer, scaled up and centered
        y += lh + 3;
        String t = fmt(dur);
        float ts = 1.5f;
        pose.method_22903();
        // Centres the scaled timer on half of rightX. Its width is multiplied by ts because the
        // text is drawn after scaling.
        pose.method_46416(rightX / 2f - tr.method_1727(t) * ts / 2f, y, 0);
        pose.method_22905(ts, ts, 1f);
        g.method_51433(tr, t, 0, 0, WHITE, true);
        // Popping restores the card scale, so the later rows are not drawn at 1.5x.
        pose.method_22909();
        // Advances by the scaled line height, which matches the Math.round term in panelH.
        y += Math.round(lh * ts) + 3;

        // Row 3 — kills (left) · coins earned (right)
        g.method_51433(tr, "Kills " + kills, 0, y, WHITE, true);
        String c = "+" + compact(coins) + " coin";
        g.method_51433(tr, c, rightX - tr.method_1727(c), y, GREEN, true);

        // Row 4 — divider
        y += lh + 3;
        g.method_25294(0, y, rightX, y + 1, 0x22FFFFFF);

        // Row 5 — boss 1 split · (right) status
        y += 3;
        drawBoss(g, tr, "Boss 1", bossText(run, 1, now, sample), bossColor(run, 1, sample), y, rightX);
        y += lh + 1;
        drawBoss(g, tr, "Boss 2", bossText(run, 2, now, sample), bossColor(run, 2, sample), y, rightX);
        pose.method_22909();
    }

    private static void drawBoss(class_332 g, class_327 tr, String label, String val, int col, int y, int rightX) {
        g.method_51433(tr, label, 0, y, MUTED, true);
        g.method_51433(tr, val, rightX - tr.method_1727(val), y, col, true);
    }

    private static String bossText(DungeonRun run, int which, long now, boolean sample) {
        if (sample) return which == 1 ? "2:14 \u2713" : "1:41\u2026";
        long startMs = which == 1 ? run.boss1StartMs : run.boss2StartMs;
        long endMs   = which == 1 ? run.boss1EndMs   : run.boss2EndMs;
        long split   = which == 1 ? run.boss1SplitMs() : run.boss2SegmentMs();
        if (endMs > 0) return fmt(split) + " \u2713";
        // A boss that is still up shows time since its bar appeared with an ellipsis. A resolved
        // boss shows its split with a check mark.
        if (startMs > 0) return fmt(now - startMs) + "\u2026";
        return "--";
    }
    private static int bossColor(DungeonRun run, int which, boolean sample) {
        if (sample) return which == 1 ? GREEN : WHITE;
        long endMs = which == 1 ? run.boss1EndMs : run.boss2EndMs;
        long startMs = which == 1 ? run.boss1StartMs : run.boss2StartMs;
        return endMs > 0 ? GREEN : startMs > 0 ? WHITE : MUTED;
    }

    /**
     * Minutes don't roll over into hours: 272,000 ms gives "4:32" and 3,725,000 ms gives "62:05".
     */
    private static String fmt(long ms) { long s = Math.max(0, ms) / 1000; return (s / 60) + ":" + String.format("%02d", s % 60); }
    private static String compact(long n) {
        // 12,400 gives "12.4k". String.format uses the default locale, so the decimal separator
        // may be a comma.
        if (n >= 1_000_000) return String.format("%.1fm", n / 1_000_000.0);
        if (n >= 1_000)     return String.format("%.1fk", n / 1_000.0);
        return String.valueOf(n);
    }

    // ===== HUD-editor widget =====
    @Override public String id() { return "bgplus:dungeon_run"; }
    @Override public String displayName() { return "Dungeon Run"; }
    @Override public boolean enabled() { ModConfig c = ModConfig.get(); return c.dungeonRecorderEnabled && c.dungeonHudEnabled; }
    @Override public int[] bounds(class_310 mc) {
        ModConfig cfg = ModConfig.get();
        int screenW = mc.method_22683().method_4486(), screenH = mc.method_22683().method_4502();
        int bx = (int) (cfg.dungeonHudX * screenW), by = (int) (cfg.dungeonHudY * screenH);
        float scale = Math.max(0.5f, cfg.dungeonHudScale);
        // Must match the drawn card at the same floored scale, or the editor's hit rect drifts
        // from the card.
        return new int[] { bx, by, (int) (PANEL_W * scale), (int) (panelH(mc.field_1772) * scale) };
    }
    @Override public void render(class_332 g, class_310 mc, boolean editorPreview) {
        DungeonRun run = DungeonRunTracker.current;
        // With no live run, sample values are drawn. The sample branches never read run, so
        // passing null is not dereferenced.
        renderWidget(g, mc, ModConfig.get(), run != null ? run : null, run == null);
    }
    /**
     * The position is stored as a fraction of the scaled screen size, so the card keeps its place
     * when the window is resized.
     */
    @Override public void setPositionFraction(float x, float y) { ModConfig cfg = ModConfig.get(); cfg.dungeonHudX = x; cfg.dungeonHudY = y; }
    @Override public float scale() { return Math.max(0.5f, ModConfig.get().dungeonHudScale); }
    @Override public void setScale(float s) { ModConfig.get().dungeonHudScale = s; }
    @Override public void save() { AutoConfig.getConfigHolder(ModConfig.class).save(); }
}
