/*
 * Tracks supply drops in a Store of drops plus a last logout time, written whole to JSON after
 * each change. The constructor hooks chat and screen events: chat lines reach onChat, where a
 * landing adds a drop and a claim line marks one, and an opening container screen in the Myrk
 * reaches claimNear. Each claim runs through claim(), which stamps, saves and shares the drop.
 * fetchCommunityDrops asks the community service and hands the answer to merge on the client
 * thread, which matches reports to known drops by position and time. pruneOldCycle uses the cycle
 * start from LootStatsTracker.
 */
package cody.bgplus.client.stats;

import cody.bgplus.BlockgamePlus;
import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.community.CommunityClient;
import cody.bgplus.client.config.ModConfig;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;
import net.minecraft.class_476;

/**
 * Supply drops in the Myrk: where each landed (from the server's announcement, or shared by the
 * community), and who claimed it (the server's claim line, or this player opening a chest within
 * {@code supplyDropMatchRadius} of it). Kept in {@code bgplus/supply-drops.json}; drops this
 * client sees are shared with the community.
 */
@Environment(EnvType.CLIENT)
public final class SupplyDropTracker {
    /** "A supply drop has landed at 120, 64, -300!" */
    static final Pattern LANDED = Pattern.compile("[Ss]upply [Dd]rop (?:has )?landed at \\(?(-?\\d+),? (-?\\d+),? (-?\\d+)");
    /** "Steve has claimed the supply drop!" */
    static final Pattern CLAIMED = Pattern.compile("(\\w{2,16}) (?:has )?(?:claimed|looted) (?:a|the) [Ss]upply [Dd]rop");

    /** Each client stamps a landing by its own clock, so reports of one drop differ by moments. */
    private static final long SAME_LANDING_MS = 60_000;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Created lazily by get(); both listeners are registered once, with that instance.
     */
    private static SupplyDropTracker instance;

    @Environment(EnvType.CLIENT)
    public enum Source { CLIENT, COMMUNITY }

    @Environment(EnvType.CLIENT)
    public static final class SupplyDrop {
        /**
         * Block coordinates from the chat line or a community report; claimNear compares only X
         * and Z.
         */
        public int landX, landY, landZ;
        /**
         * Stamped by whichever client saw the landing, using its own clock.
         */
        public long landedMs;
        public boolean collected;
        /**
         * Stays 0 until the drop is claimed.
         */
        public long collectedMs;
        public String collectedBy;
        public Source source = Source.CLIENT;
    }

    private static final class Store {
        long lastLogoutMs;
        List<SupplyDrop> drops = new ArrayList<>();
    }

    /**
     * Replaced wholesale by load().
     */
    private Store store = new Store();

    private SupplyDropTracker() {
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            // Overlay (action bar) messages are skipped.
            if (!overlay && enabled()) onChat(message.getString());
        });
        // A chest opened next to a live drop is this player claiming it.
        ScreenEvents.AFTER_INIT.register((client, screen, w, h) -> {
            // Fires after any class_476 screen initialises, only when a player exists, tracking is
            // enabled and the world is a Myrk dimension.
            if (screen instanceof class_476 && client.field_1724 != null && enabled() && inMyrk(client)) {
                // Passes method_23317 and method_23321 as the x and z for claimNear, with the name
                // from method_1548().method_1676() as the claimer.
                claimNear(client.field_1724.method_23317(), client.field_1724.method_23321(), client.method_1548().method_1676());
            }
        });
    }

    public static synchronized SupplyDropTracker get() {
        if (instance == null) instance = new SupplyDropTracker();
        return instance;
    }

    private static boolean enabled() {
        // Both the config switch and ServerGuard must allow it.
        return ModConfig.get().supplyDropTrackerEnabled && ServerGuard.isAllowed();
    }

    private static boolean inMyrk(class_310 mc) {
        // No world, or a dimension id TrackedDimension.from does not map, counts as not in the
        // Myrk.
        TrackedDimension d = mc.field_1687 == null ? null : TrackedDimension.from(mc.field_1687.method_27983().method_29177().toString());
        return d != null && d.isMyrk();
    }

    private static Path file() {
        return FabricLoader.getInstance().getGameDir().resolve("bgplus/supply-drops.json");
    }

    public synchronized void load() {
        store = new Store();
        Path p = file();
        if (!Files.exists(p)) return;
        try {
            Store read = GSON.fromJson(Files.readString(p), Store.class);
            if (read != null) {
                // The logout time is kept even when the drops list is missing.
                store.lastLogoutMs = read.lastLogoutMs;
                // Null entries are dropped so the loops over drops need no null checks.
                if (read.drops != null) read.drops.stream().filter(d -> d != null).forEach(store.drops::add);
            }
        } catch (IOException | RuntimeException e) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Could not read {}: {}", p, e.toString());
        }
    }

    private void save() {
        Path p = file();
        try {
            Files.createDirectories(p.getParent());
            Files.writeString(p, GSON.toJson(store));
        } catch (IOException e) {
            // A failed write is only logged; the in-memory store keeps the change.
            BlockgamePlus.LOGGER.warn("[Blockgame+] Could not write {}: {}", p, e.toString());
        }
    }

    /** Reads one chat line: a landing is added (and shared), a claim marks the newest live drop. */
    synchronized void onChat(String line) {
        Matcher m = LANDED.matcher(line);
        if (m.find()) {
            SupplyDrop d = new SupplyDrop();
            d.landX = Integer.parseInt(m.group(1));
            d.landY = Integer.parseInt(m.group(2));
            d.landZ = Integer.parseInt(m.group(3));
            // Stamped when the line arrives on this client, not with a server time.
            d.landedMs = System.currentTimeMillis();
            store.drops.add(d);
            save();
            // Shared after saving, so a local landing is on disk whether or not sharing succeeds.
            share(d);
            return;
        }
        m = CLAIMED.matcher(line);
        if (!m.find()) return;
        // Walks from the newest drop and marks the first one not yet collected, whatever its
        // position; with A collected and B, C live, C is taken.
        for (int i = store.drops.size() - 1; i >= 0; i--) {
            SupplyDrop d = store.drops.get(i);
            if (!d.collected) {
                // Group 1 is the claimer's name, 2 to 16 word characters.
                claim(d, m.group(1));
                return;
            }
        }
    }

    /** Marks the live drop nearest to (x, z) within the match radius as claimed by {@code who}. */
    synchronized void claimNear(double x, double z, String who) {
        int r = ModConfig.get().supplyDropMatchRadius;
        SupplyDrop best = null;
        // Squared radius in blocks: with a radius of 10, bestD starts at 100 and a drop at dx 6,
        // dz 8 (distance squared 100) still qualifies.
        double bestD = (double) r * r;
        for (SupplyDrop d : store.drops) {
            if (d.collected) continue;
            double dx = d.landX - x, dz = d.landZ - z, dist = dx * dx + dz * dz;
            // Using <= lets a later drop at an equal distance replace an earlier one, so ties go
            // to the later drop.
            if (dist <= bestD) { bestD = dist; best = d; }
        }
        // When no live drop is within the radius nothing changes.
        if (best != null) claim(best, who);
    }

    private void claim(SupplyDrop d, String who) {
        d.collected = true;
        d.collectedBy = who;
        d.collectedMs = System.currentTimeMillis();
        save();
        // The shared report carries the claim, so the community sees who took the drop.
        share(d);
    }

    private static void share(SupplyDrop d) {
        ModConfig cfg = ModConfig.get();
        // Without a token nothing is sent; the local save has already happened.
        if (cfg.communityToken == null || cfg.communityToken.isBlank()) return;
        CommunityClient.reportSupplyDrop(cfg.communityEndpointUrl, cfg.communityToken,
                new CommunityClient.SupplyDropReport(d.landX, d.landY, d.landZ, d.landedMs, d.collected, d.collectedBy, d.collectedMs));
    }

    public synchronized void recordLogout() {
        store.lastLogoutMs = System.currentTimeMillis();
        save();
    }

    public synchronized long getLastLogoutMs() {
        return store.lastLogoutMs;
    }

    /**
     * Adds the drops the community shared that landed since {@code sinceMs} and that this client
     * does not know yet, and takes over their claims.
     */
    public void fetchCommunityDrops(long sinceMs, ModConfig cfg) {
        if (cfg.communityToken == null || cfg.communityToken.isBlank()) return;
        // execute() queues merge on the game client's main thread, and merge itself is
        // synchronized.
        CommunityClient.fetchSupplyDrops(cfg.communityEndpointUrl, cfg.communityToken, reports ->
                class_310.method_1551().execute(() -> merge(reports, sinceMs)));
    }

    synchronized void merge(List<CommunityClient.SupplyDropReport> reports, long sinceMs) {
        for (CommunityClient.SupplyDropReport r : reports) {
            // Reports that landed before sinceMs are skipped.
            if (r.landedMs() < sinceMs) continue;
            SupplyDrop known = null;
            for (SupplyDrop d : store.drops) {
                // Same block and landing times less than 60,000 ms apart: 1,000,000 and 1,045,000
                // match, 1,000,000 and 1,075,000 do not. Without a break, the last matching drop
                // wins.
                if (d.landX == r.x() && d.landY == r.y() && d.landZ == r.z() && Math.abs(d.landedMs - r.landedMs()) < SAME_LANDING_MS) known = d;
            }
            if (known == null) {
                known = new SupplyDrop();
                known.landX = r.x(); known.landY = r.y(); known.landZ = r.z(); known.landedMs = r.landedMs();
                known.source = Source.COMMUNITY;
                store.drops.add(known);
            }
            // A claim is only copied onto a drop not yet collected, so an existing claim is never
            // overwritten or undone by a report.
            if (r.collected() && !known.collected) {
                known.collected = true;
                known.collectedBy = r.collectedBy();
                known.collectedMs = r.collectedMs();
            }
        }
        // Saves even when no report changed anything; merged drops are not shared back.
        save();
    }

    /** Drops from before the current Myrk cycle go; returns how many. */
    public synchronized int pruneOldCycle() {
        long start = LootStatsTracker.currentMyrkCycleStartMs();
        int before = store.drops.size();
        // Removes by landing time alone, claimed or not.
        store.drops.removeIf(d -> d.landedMs < start);
        int removed = before - store.drops.size();
        // The file is written only when something was removed.
        if (removed > 0) save();
        return removed;
    }

    public synchronized int clearAll() {
        int n = store.drops.size();
        store.drops.clear();
        // Only the drops are cleared; lastLogoutMs is kept and saved.
        save();
        return n;
    }

    public synchronized List<SupplyDrop> allDrops() {
        // A new list, but the SupplyDrop objects are the stored ones, so changing them alters the
        // tracker's drops without saving.
        return new ArrayList<>(store.drops);
    }

    public synchronized int activeCount() {
        // Counts every uncollected drop, including ones from earlier cycles until pruneOldCycle
        // removes them.
        return (int) store.drops.stream().filter(d -> !d.collected).count();
    }
}
