package cody.bgplus.client.features;

import cody.bgplus.BlockgamePlus;
import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.community.CommunityClient;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.stats.LootRecord;
import cody.bgplus.client.stats.LootStatsTracker;
import cody.bgplus.client.stats.TrackedDimension;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_1707;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3965;
import net.minecraft.class_437;
import net.minecraft.class_465;
import net.minecraft.class_7923;

/**
 * Records loot from chests whose title contains "Booty" when opened in a
 * tracked dimension.
 *
 * Once the chest contents have arrived (or a short wait has passed) a record
 * is built. For Myrk dimensions the record is held in a pending list until
 * its booty cluster can be resolved, or until a 3-minute fallback timeout.
 *
 * For other dimensions the record is committed right away with the
 * dimension's display name as structure type.
 *
 * On commit of Myrk loot the chest XZ is matched against the booty cluster
 * data to automatically label the cluster.
 */
@Environment(EnvType.CLIENT)
public class LootRecorderFeature {

    /**
     * lastScreen is compared by reference. Any new screen instance counts as a new open, even one
     * with the same title.
     */
    private class_437 lastScreen = null;
    private boolean recordedThisOpen = false;
    private int ticksWaited          = 0;
    private class_2338 pendingChestPos = null;
    private TrackedDimension pendingDim = null;

    /**
     * Pending Myrk loot awaiting structure identification.
     * Committed (with structure type resolved) when:
     * <ul>
     *   <li>A later booty chest is opened and this record's cluster is unknown,
     *       already named, or different from the new chest's cluster, OR</li>
     *   <li>The pending record reaches {@link #PENDING_TIMEOUT_MS} (3 min).</li>
     * </ul>
     */
    @Environment(EnvType.CLIENT)
    private static final class PendingLootRecord {
        final LootRecord record;
        final long addedMs;
        PendingLootRecord(LootRecord r) { record = r; addedMs = System.currentTimeMillis(); }
    }

    private final List<PendingLootRecord> myrkPending = new ArrayList<>();

    /** Fallback timeout after which pending Myrk records are committed. */
    private static final long PENDING_TIMEOUT_MS = 3 * 60_000L;
    /** Check for timed-out pendings every ~3 seconds (60 ticks). */
    private int pendingTimeoutTick = 0;

    /** Return the structure type indicated by {@code itemId}, or null if no match. */
    private static String signatureStructure(String itemId) {
        return switch (itemId) {
            case "minecraft:magma_block"    -> "Ruined Portal";
            case "minecraft:redstone",
                 "minecraft:lapis_lazuli"   -> "Alch Hut";
            default                         -> null;
        };
    }

    /** How long (ms) to suppress duplicate records for the same dungeon chest. */
    private static final long DUNGEON_DEDUP_MS = 30 * 60_000L;

    public void register() {
        // Loads saved records before the tick handler runs, so alreadyRecorded sees earlier
        // sessions.
        LootStatsTracker.get().load();

        // On disconnect, queued Myrk pendings are discarded, not committed.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> resetState());
        ClientTickEvents.END_CLIENT_TICK.register(this::onTick);
    }

    private void resetState() {
        lastScreen      = null;
        recordedThisOpen = false;
        ticksWaited     = 0;
        pendingChestPos = null;
        pendingDim      = null;
        myrkPending.clear();
    }

    private void onTick(class_310 client) {
        if (client.field_1724 == null || client.field_1687 == null) return;
        if (!ServerGuard.isAllowed()) return;

        // Expire timed-out myrk pendings every ~3 s.
        if (!myrkPending.isEmpty()) {
            // The counter only advances while pendings exist. At 20 ticks/s, 60 ticks is about 3
            // s, so a pending commits 180–183 s after it was queued.
            if (++pendingTimeoutTick >= 60) {
                pendingTimeoutTick = 0;
                flushTimedOutMyrkPending();
            }
        }

        // The timeout check above runs before this dimension check, so pendings still expire after
        // leaving a tracked dimension.
        String dimId = client.field_1724.method_37908().method_27983()
                .method_29177().toString();
        TrackedDimension dim = TrackedDimension.from(dimId);
        // This returns before the screen check, so lastScreen is not updated outside tracked
        // dimensions.
        if (dim == null) return;

        // ── Screen transition detection ──────────────────────────────────────
        if (client.field_1755 != lastScreen) {
            lastScreen      = client.field_1755;
            recordedThisOpen = false;
            ticksWaited     = 0;
            pendingChestPos = null;
            pendingDim      = null;

            if (client.field_1755 instanceof class_465<?> cs
                && cs.method_17577() instanceof class_1707) {
                String title = cs.method_25440().getString();
                // Only record chests labelled "Booty" — e.g. "Goblin Booty"
                if (!title.contains("Booty")) return;

                // The targeted block tells which chest was opened.
                class_239 hit = client.field_1765;
                if (!(hit instanceof class_3965 bhr)) return;
                // The chest position comes from whatever block was hit when the screen first
                // appeared. If that hit is not a block hit, the open is ignored.
                pendingChestPos = bhr.method_17777();
                pendingDim      = dim;

                // Skip if we already hold a record for this chest.
                if (alreadyRecorded(dim, pendingChestPos)) {
                    pendingChestPos = null;
                    pendingDim      = null;
                }
            }
        }

        if (recordedThisOpen) return;
        if (pendingChestPos == null) return;

        // ── Content polling ──────────────────────────────────────────────────
        if (client.field_1755 instanceof class_465<?> cs
            && cs.method_17577() instanceof class_1707 chestMenu) {

            ticksWaited++;
            // Waits 3 ticks so the contents have time to arrive before slots are read.
            if (ticksWaited < 3) return;

            // The last 36 slots belong to the player inventory. For example, 63 slots minus 36
            // leaves 27 chest slots.
            int containerSlots = chestMenu.field_7761.size() - 36;
            if (containerSlots <= 0) {
                recordedThisOpen = true;
                return;
            }

            boolean hasItems = false;
            for (int i = 0; i < containerSlots; i++) {
                if (!chestMenu.field_7761.get(i).method_7677().method_7960()) {
                    hasItems = true;
                    break;
                }
            }
            // After 20 ticks (about 1 s), an empty chest is still recorded, with an empty item
            // list.
            if (!hasItems && ticksWaited < 20) return;

            // Build the record. For myrk dims the commit waits until the
            // chest's cluster can be resolved (or the 3-min timeout).
            // For non-myrk dims it is committed now.
            recordedThisOpen = true;
            LootRecord record = new LootRecord();
            record.timestamp    = System.currentTimeMillis();
            record.dimensionId  = pendingDim.id;
            record.chestX       = pendingChestPos.method_10263();
            record.chestY       = pendingChestPos.method_10264();
            record.chestZ       = pendingChestPos.method_10260();

            for (int i = 0; i < containerSlots; i++) {
                class_1799 stack = chestMenu.field_7761.get(i).method_7677();
                if (stack.method_7960()) continue;
                class_2960 itemKey = class_7923.field_41178.method_10221(stack.method_7909());
                if (itemKey == null) continue;
                LootRecord.ItemEntry entry = new LootRecord.ItemEntry();
                entry.id          = itemKey.toString();
                entry.displayName = stack.method_7964().getString();
                entry.count       = stack.method_7947();
                record.items.add(entry);
            }

            if (pendingDim.isMyrk()) {
                // Queue this record, then commit any pendings that can be resolved now.
                myrkPending.add(new PendingLootRecord(record));
                // The new record is already in the list. If it lies in an unnamed cluster it
                // waits, because its cluster matches newCluster. If it lies outside any cluster it
                // commits now.
                processMyrkPending(record.chestX, record.chestZ);
            } else {
                record.structureType = pendingDim.displayName;
                commitRecord(record, false);
            }
        } else {
            // Not a chest screen any more (e.g. closed) — stop polling.
            recordedThisOpen = true;
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    /**
     * Returns true if {@code pos} is already pending, or a record for it in
     * {@code dim} exists within the current Myrk cycle / dungeon dedup window.
     */
    private boolean alreadyRecorded(TrackedDimension dim, class_2338 pos) {
        // Pending chests match on XYZ alone, without the dimension.
        for (PendingLootRecord pr : myrkPending) {
            if (pr.record.chestX == pos.method_10263()
                    && pr.record.chestY == pos.method_10264()
                    && pr.record.chestZ == pos.method_10260()) return true;
        }
        // Myrk chests dedupe against the start of the current cycle. Other chests dedupe against
        // the last 30 minutes.
        long since = dim.isMyrk()
            ? LootStatsTracker.currentMyrkCycleStartMs()
            : System.currentTimeMillis() - DUNGEON_DEDUP_MS;
        return LootStatsTracker.get().hasRecordAt(dim.id, pos.method_10263(), pos.method_10264(), pos.method_10260(), since);
    }

    /**
     * Called immediately after a new myrk pending is added.
     * <ul>
     *   <li>Pendings outside any known cluster are committed as they are.</li>
     *   <li>Pendings in an already named cluster are committed with that name.</li>
     *   <li>Pendings in the new chest's unnamed cluster keep waiting.</li>
     *   <li>All others are committed with a resolved structure type.</li>
     * </ul>
     */
    private void processMyrkPending(int newChestX, int newChestZ) {
        if (myrkPending.isEmpty()) return;

        BootyStateManager bsm = BootyStateManager.get();
        BootyStateManager.Cluster newCluster = bsm.getClusterAt(newChestX, newChestZ);
        List<PendingLootRecord> toFlush = new ArrayList<>();

        for (PendingLootRecord pr : myrkPending) {
            BootyStateManager.Cluster prCluster = bsm.getClusterAt(pr.record.chestX, pr.record.chestZ);
            if (prCluster == null) {
                toFlush.add(pr);
                continue;
            }
            if (prCluster.structureName != null) {
                // Known structure — use its name and commit.
                pr.record.structureType = prCluster.structureName;
                toFlush.add(pr);
                continue;
            }
            // Same cluster as the new chest — keep waiting.
            if (newCluster != null && prCluster.id == newCluster.id) {
                continue;
            }
            // Different cluster → nearby structure name, item signature or "Misc Myrk".
            pr.record.structureType = resolveMyrkStructureType(pr.record);
            toFlush.add(pr);
        }

        // Records are collected first and then removed, so myrkPending is never modified while it
        // is being iterated.
        for (PendingLootRecord pr : toFlush) commitRecord(pr.record, true);
        myrkPending.removeAll(toFlush);
    }

    /**
     * Flush pendings older than {@link #PENDING_TIMEOUT_MS}. Uses the cluster's
     * name if available, else {@link #resolveMyrkStructureType}.
     */
    private void flushTimedOutMyrkPending() {
        long now = System.currentTimeMillis();
        List<PendingLootRecord> toFlush = new ArrayList<>();
        for (PendingLootRecord pr : myrkPending) {
            // Age is measured from addedMs, the time the record was queued, not from when the
            // chest was opened.
            if (now - pr.addedMs >= PENDING_TIMEOUT_MS) {
                BootyStateManager.Cluster cluster = BootyStateManager.get()
                        .getClusterAt(pr.record.chestX, pr.record.chestZ);
                if (cluster != null && cluster.structureName != null) {
                    pr.record.structureType = cluster.structureName;
                } else {
                    pr.record.structureType = resolveMyrkStructureType(pr.record);
                }
                toFlush.add(pr);
            }
        }
        for (PendingLootRecord pr : toFlush) commitRecord(pr.record, true);
        myrkPending.removeAll(toFlush);
    }

    /**
     * Resolves the structure type for a Myrk record.
     * Priority: StructurePrintFeature's detected name nearby → first signature
     * match among items → "Misc Myrk".
     */
    private String resolveMyrkStructureType(LootRecord record) {
        // The search radius is 32 around the chest XZ.
        String scanned = StructurePrintFeature.detectedNameNear(
            record.chestX, record.chestZ, 32);
        if (scanned != null) return scanned;
        // Items are checked in slot order and the first signature wins. For example, redstone
        // gives "Alch Hut".
        for (LootRecord.ItemEntry item : record.items) {
            String match = signatureStructure(item.id);
            if (match != null) return match;
        }
        return "Misc Myrk";
    }

    private void commitRecord(LootRecord record, boolean isMyrk) {
        LootStatsTracker.get().addRecord(record);
        BlockgamePlus.LOGGER.info("[Blockgame+] Loot recorded - {} {} items at ({},{},{})",
            record.structureType, record.items.size(),
            record.chestX, record.chestY, record.chestZ);

        // Auto-label the matching cluster in BootyStateManager via chest coords.
        if (isMyrk) {
            // Labels the cluster with whatever type was resolved, including "Misc Myrk".
            BootyStateManager.get().autoLabelCluster(record.chestX, record.chestZ, record.structureType);
        }

        // Upload to the community database when an endpoint and token are configured.
        ModConfig cfg = ModConfig.get();
        // The upload needs both the URL and the token to be non-blank. The username may be blank.
        if (!cfg.communityEndpointUrl.isBlank() && !cfg.communityToken.isBlank()) {
            CommunityClient.submitLootRecord(
                cfg.communityEndpointUrl, cfg.communityToken, cfg.communityUsername, record);
        }
    }
}
