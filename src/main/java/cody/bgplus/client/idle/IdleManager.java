package cody.bgplus.client.idle;

import cody.bgplus.BlockgamePlus;
import cody.bgplus.client.community.CommunityClient;
import cody.bgplus.client.config.ModConfig;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.BiConsumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

@Environment(EnvType.CLIENT)
public final class IdleManager {

    private static final String FILE = "bgplus/idle/state.json";
    /** Bumped when the idle game's local shape changes; a save below this is a full reset. */
    private static final int RESET_GENERATION = 2;
    /**
     * BigDouble is stored as its string form and read back with parse. That is how values beyond
     * double range survive the JSON.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting()
            .registerTypeAdapter(BigDouble.class, (JsonSerializer<BigDouble>) (src, type, ctx) -> new JsonPrimitive(src.toString()))
            .registerTypeAdapter(BigDouble.class, (JsonDeserializer<BigDouble>) (json, type, ctx) -> BigDouble.parse(json.getAsString()))
            .create();

    private static final long SAVE_INTERVAL_MS = 30_000;
    /** A tick gap longer than this was not spent playing, so it earns at the offline rate. */
    private static final long OFFLINE_GAP_MS = 60_000;

    private static IdleManager instance;

    private State state = new State();
    private boolean loaded = false;
    private boolean dirty = false;
    private long lastFlushMs = 0;
    private BigDouble lastOfflineGain = BigDouble.ZERO;

    private final Random rng = new Random();

    // Anti-cheat audit cadence — re-report the game state to the server so the leaderboard reflects
    // live progress + cheat status, without hammering it every tick.
    private long lastAuditMs = 0;
    private String lastAuditKey = null;
    private static final long AUDIT_INTERVAL_MS = 30 * 60_000L;

    public static IdleManager get() {
        // The instance is created lazily on the first call. It stays unloaded until load() or an
        // import or reset runs.
        if (instance == null) instance = new IdleManager();
        return instance;
    }
    private IdleManager() {}

    // ----- Persistence ----------------------------------------------------

    public void load() {
        Path path = FabricLoader.getInstance().getGameDir().resolve(FILE);
        if (Files.exists(path)) {
            try {
                State loaded = GSON.fromJson(Files.readString(path), State.class);
                if (loaded != null) state = loaded;
            } catch (Exception ex) {
                BlockgamePlus.LOGGER.warn("[Blockgame+] Failed to load goblin idle state: {}", ex.getMessage());
                // Keep a copy of the unreadable file before a fresh state replaces it on disk.
                if (!BlockgamePlus.keepUnreadable(path)) return;
                state = new State();
            }
        }
        // Sanitize runs before the generation check. A file that fails to parse, or that lacks
        // fields, still gets arrays sized to the current goblin counts before anything reads them.
        state.sanitize();

        // Local-data reset: a save from an older generation is wiped so everyone starts fresh.
        if (state.resetGeneration < RESET_GENERATION) {
            state = new State();
            state.resetGeneration = RESET_GENERATION;
            state.sanitize();
        }

        loaded = true;
        long now = System.currentTimeMillis();
        // Offline gain needs a stamp from an earlier session that lies in the past. A fresh or
        // wiped state has lastSeenMs 0 and earns nothing. A clock set backwards also earns
        // nothing.
        if (state.lastSeenMs > 0 && state.lastSeenMs < now) {
            double f = offlineFraction();
            // The offline cap stretches by 1/f (between 1x and 2x), so a lower offline fraction
            // gets a longer window.
            double timeFactor = Math.min(2.0, Math.max(1.0, 1.0 / f));
            double effCapSeconds = offlineCapHours() * timeFactor * 3600.0;
            double seconds = Math.min((now - state.lastSeenMs) / 1000.0, effCapSeconds);
            // Offline time pays out the full current rate() scaled by f, and at most effCapSeconds
            // of it counts. Example: 100/s at f = 0.5 for 2h gives 100 × 0.5 × 7200 = 360,000.
            BigDouble gain = rate().multiply(f * seconds);
            if (!gain.isZero()) {
                credit(gain);
                lastOfflineGain = gain;
            }
        }
        state.lastSeenMs = now;
        // Both stamps are set to now before saving. The first tick then sees almost no elapsed
        // time, and it does not write the file again straight away.
        lastFlushMs = now;
        save();
    }

    public void save() {
        Path path = FabricLoader.getInstance().getGameDir().resolve(FILE);
        try {
            Files.createDirectories(path.getParent());
            Files.writeString(path, GSON.toJson(state));
            dirty = false;
        } catch (IOException ex) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Failed to save goblin idle state: {}", ex.getMessage());
        }
    }

    /** Force-save (used before leaving a world / on shutdown). */
    public void flush() {
        // This does nothing before load, so an empty default state never overwrites the file.
        if (!loaded) return;
        if (dirty) {
            // lastSeenMs is restamped only when there are unsaved changes. Otherwise the file
            // keeps the stamp from its last write.
            state.lastSeenMs = System.currentTimeMillis();
            save();
        }
    }

    // ----- Tick -----------------------------------------------------------

    /** Call every client tick. Accrues production and throttles disk writes. */
    public void tick() {
        if (!loaded) return;
        long now = System.currentTimeMillis();
        long elapsed = now - state.lastSeenMs;
        // If elapsed is not positive (same millisecond, or the clock went backwards), lastSeenMs
        // is left alone. Accrual resumes once the clock passes the stored stamp.
        if (elapsed > 0) {
            BigDouble rate = rate();
            if (!rate.isZero()) {
                BigDouble gain = GoblinEconomy.accrued(rate, elapsed / 1000.0);
                // A gap with no ticks (the game switched off, a filtered-out server) is paid as
                // offline time, with the same fraction and cap as load().
                if (elapsed > OFFLINE_GAP_MS) {
                    double f = offlineFraction();
                    double capSeconds = offlineCapHours() * Math.min(2.0, Math.max(1.0, 1.0 / f)) * 3600.0;
                    gain = rate.multiply(f * Math.min(elapsed / 1000.0, capSeconds));
                }
                if (!gain.isZero()) {
                    credit(gain);
                    dirty = true;
                }
            }
            state.lastSeenMs = now;
        }
        // Disk writes are throttled to one per SAVE_INTERVAL_MS (30s). Purchases and other actions
        // save at once through their own calls.
        if (dirty && now - lastFlushMs >= SAVE_INTERVAL_MS) {
            lastFlushMs = now;
            save();
        }
        maybeSubmitAudit(false);
    }

    // ----- Actions --------------------------------------------------------

    /** Manually click the vein; returns plunder gained. */
    public BigDouble click() {
        if (!loaded) return BigDouble.ZERO;
        BigDouble v = clickValue();
        credit(v);
        dirty = true;
        return v;
    }

    /** Buy one level of {@code g}. Returns false if unaffordable. */
    public boolean buy(Goblin g) {
        if (!loaded) return false;
        int idx = g.ordinal();
        return spend(GoblinEconomy.costOf(g, state.goblinLevels[idx]), () -> state.goblinLevels[idx]++);
    }

    /** Buy up to {@code max} levels (capped by affordability); returns how many were bought. */
    public int buyBulk(Goblin g, int max) {
        if (!loaded || max <= 0) return 0;
        int idx = g.ordinal();
        int bought = 0;
        // The same cap and once-per-batch save apply to the deep and abyssal bulk buys below.
        final int cap = Math.min(max, 1_000_000);
        while (bought < cap) {
            // The cost is recomputed every pass because it depends on the current level. The
            // 1,000,000 cap bounds the loop even for a huge max. The file is written once at the
            // end, not per level.
            BigDouble cost = GoblinEconomy.costOf(g, state.goblinLevels[idx]);
            if (state.plunder.lessThan(cost)) break;
            state.plunder = state.plunder.subtract(cost);
            state.goblinLevels[idx]++;
            bought++;
        }
        if (bought > 0) { dirty = true; save(); }
        return bought;
    }

    public int level(DeepGoblin g) { return state.deepLevels[g.ordinal()]; }
    public BigDouble costOf(DeepGoblin g) { return GoblinEconomy.costOfDeep(g, state.deepLevels[g.ordinal()]); }
    public boolean canAfford(DeepGoblin g) { return state.plunder.greaterOrEqual(costOf(g)); }

    /** Whether the player has reached this goblin's layer (owned goblins earn again once re-reached). */
    public boolean deepUnlocked(DeepGoblin g) { return state.currentLayer >= g.unlockLayer; }

    /** Buy one level of a deep goblin. Returns false if unaffordable or its layer isn't reached. */
    public boolean buy(DeepGoblin g) {
        if (!loaded || !deepUnlocked(g)) return false;
        int idx = g.ordinal();
        return spend(GoblinEconomy.costOfDeep(g, state.deepLevels[idx]), () -> state.deepLevels[idx]++);
    }
    public int buyBulk(DeepGoblin g, int max) {
        if (!loaded || max <= 0 || !deepUnlocked(g)) return 0;
        int idx = g.ordinal();
        int bought = 0;
        final int cap = Math.min(max, 1_000_000);
        while (bought < cap) {
            BigDouble cost = GoblinEconomy.costOfDeep(g, state.deepLevels[idx]);
            if (state.plunder.lessThan(cost)) break;
            state.plunder = state.plunder.subtract(cost);
            state.deepLevels[idx]++;
            bought++;
        }
        if (bought > 0) { dirty = true; save(); }
        return bought;
    }

    // Abyssal goblins — unlocked by layer, bought with plunder.
    public int level(AbyssalGoblin g) { return state.abyssalLevels[g.ordinal()]; }
    public BigDouble costOf(AbyssalGoblin g) { return GoblinEconomy.costOfAbyssal(g, state.abyssalLevels[g.ordinal()]); }
    public boolean canAfford(AbyssalGoblin g) { return state.plunder.greaterOrEqual(costOf(g)); }
    public boolean abyssalUnlocked(AbyssalGoblin g) { return state.currentLayer >= g.unlockLayer; }
    public boolean buy(AbyssalGoblin g) {
        if (!loaded || !abyssalUnlocked(g)) return false;
        int idx = g.ordinal();
        return spend(GoblinEconomy.costOfAbyssal(g, state.abyssalLevels[idx]), () -> state.abyssalLevels[idx]++);
    }
    public int buyBulk(AbyssalGoblin g, int max) {
        if (!loaded || max <= 0 || !abyssalUnlocked(g)) return 0;
        int idx = g.ordinal();
        int bought = 0;
        final int cap = Math.min(max, 1_000_000);
        while (bought < cap) {
            BigDouble cost = GoblinEconomy.costOfAbyssal(g, state.abyssalLevels[idx]);
            if (state.plunder.lessThan(cost)) break;
            state.plunder = state.plunder.subtract(cost);
            state.abyssalLevels[idx]++;
            bought++;
        }
        if (bought > 0) { dirty = true; save(); }
        return bought;
    }
    /** Total global production multiplier contributed by owned abyssal goblins (e.g. 0.35 = +35%). */
    public double abyssalGlobalBoost() {
        double b = 0;
        for (AbyssalGoblin a : AbyssalGoblin.ALL) b += a.globalBoostPerLevel * state.abyssalLevels[a.ordinal()];
        return b;
    }

    /** Flat Plunder/sec contributed by owned abyssal goblins. */
    public long abyssalFlatPerSec() {
        long sum = 0;
        // The multiplication is done in long, so a large level times baseRate does not overflow
        // int.
        for (AbyssalGoblin a : AbyssalGoblin.ALL) sum += (long) a.baseRate * state.abyssalLevels[a.ordinal()];
        return sum;
    }

    /** Number of different abyssal goblins owned. */
    public int abyssalGoblinsOwned() {
        int n = 0; for (AbyssalGoblin a : AbyssalGoblin.ALL) if (state.abyssalLevels[a.ordinal()] > 0) n++; return n;
    }

    /** Combined flat income per second from owned deep goblins whose layer is reached. */
    public long deepFlatPerSec() {
        long sum = 0;
        for (DeepGoblin d : DeepGoblin.ALL) if (deepUnlocked(d)) sum += (long) d.baseRate * state.deepLevels[d.ordinal()];
        return sum;
    }

    /** Number of different deep goblins owned. */
    public int deepGoblinsOwned() {
        int n = 0;
        for (DeepGoblin d : DeepGoblin.ALL) if (state.deepLevels[d.ordinal()] > 0) n++;
        return n;
    }

    // Post-ascend deep levels are only earnable once their layer is re-reached; zero the rest in rate paths.
    private int[] effectiveDeepLevels() {
        // This works on a copy, so the saved levels remain for when the layer is reached again.
        int[] e = state.deepLevels.clone();
        for (DeepGoblin d : DeepGoblin.ALL) if (!deepUnlocked(d)) e[d.ordinal()] = 0;
        return e;
    }

    /** Summed deep-goblin boost applying to {@code g} (global boosters + goblin-targeted boosters). */
    public double deepBoostFor(Goblin g) {
        double b = 0;
        for (DeepGoblin d : DeepGoblin.ALL) {
            if (!deepUnlocked(d)) continue;
            int dl = state.deepLevels[d.ordinal()];
            // A null boostTarget means the deep goblin boosts every goblin type.
            if (dl > 0 && (d.boostTarget == null || d.boostTarget == g)) b += d.boostPerLevel * dl;
        }
        return b;
    }

    public boolean buyBiggerSack() {
        if (!loaded) return false;
        return spend(GoblinEconomy.biggerSackCost(state.biggerSackLevel), () -> state.biggerSackLevel++);
    }

    public boolean buyGoblinKing() {
        if (!loaded) return false;
        return spend(GoblinEconomy.goblinKingCost(state.goblinKingLevel), () -> state.goblinKingLevel++);
    }

    public boolean buyFrenzyLevel() {
        if (!loaded) return false;
        return spend(GoblinEconomy.frenzyCost(state.frenzyLevel), () -> state.frenzyLevel++);
    }

    /** How long a Frenzy lasts: 60 s plus 25% per Frenzy Mastery level (level 2 gives 90 s). */
    public long frenzyDurationMs() {
        return (long) (GoblinEconomy.FRENZY_DURATION_MS * (1.0 + 0.25 * gemUpgradeLevel(GemUpgrade.FRENZY_MASTERY)));
    }

    /** Activate the owned Frenzy if it's off cooldown. */
    public boolean activateFrenzy() {
        if (!loaded || !isFrenzyReady()) return false;
        long now = System.currentTimeMillis();
        // Duration is 60s plus 25% per Frenzy Mastery level. Example: level 2 gives 90s.
        long durationMs = frenzyDurationMs();
        // Cooldown is 8 minutes minus 8% per Second Wind level, never below 20%. Example: level 10
        // hits the floor at 96,000 ms.
        long cooldownMs = (long) (GoblinEconomy.FRENZY_COOLDOWN_MS * Math.max(0.2, 1.0 - 0.08 * gemUpgradeLevel(GemUpgrade.SECOND_WIND)));
        state.frenzyEndsMs = now + durationMs;
        state.frenzyReadyMs = now + cooldownMs;
        dirty = true;
        save();
        return true;
    }

    // ----- Internals ------------------------------------------------------

    /** Deduct {@code cost} and run {@code onSuccess}, or return false if the player can't afford it. */
    private boolean spend(BigDouble cost, Runnable onSuccess) {
        if (state.plunder.lessThan(cost)) return false;
        state.plunder = state.plunder.subtract(cost);
        onSuccess.run();
        dirty = true;
        save();
        return true;
    }

    // ----- Collection / loot-box API -------------------------------------

    /** Whether the player owns this collectible goblin. */
    public boolean isCollected(CollectibleGoblin g) { return state.collected.contains(g.name()); }
    public int collectedCount() { return state.collected.size(); }

    /** True when a collectible rarity tier is complete. */
    public boolean isRaritySetComplete(Rarity r) {
        for (CollectibleGoblin g : CollectibleGoblin.ofRarity(r)) if (!state.collected.contains(g.name())) return false;
        return true;
    }

    /** Number of complete rarity tiers among those reachable at the current layer. */
    public int completedSetCount() {
        int n = 0;
        int maxOrd = CollectibleGoblin.rosterMaxRarityOrdinal(state.currentLayer);
        // Only tiers up to the roster limit of the current layer count. A complete tier above that
        // limit is ignored.
        for (Rarity r : Rarity.ALL) if (r.ordinal() <= maxOrd && isRaritySetComplete(r)) n++;
        return n;
    }

    /** How many rarity tiers you can reach at your current layer (Common counts). */
    public int reachableSetCount() { return CollectibleGoblin.rosterMaxRarityOrdinal(state.currentLayer) + 1; }

    /** Collected goblins within your current layer's roster (for per-layer display). */
    public int rosterCollectedCount() {
        int n = 0;
        for (CollectibleGoblin g : CollectibleGoblin.ALL) if (g.inRoster(state.currentLayer) && state.collected.contains(g.name())) n++;
        return n;
    }
    public int rosterSize() { return CollectibleGoblin.rosterSize(state.currentLayer); }

    /**
     * Global production multiplier from the collection. The per-rarity budget is filled by your find
     * rate (collected / tier total) instead of being all-or-nothing; a full tier adds a bonus on top.
     * Scales with layer depth.
     */
    public double collectionMultiplier() {
        double sum = 0;
        for (Rarity r : Rarity.ALL) {
            int total = CollectibleGoblin.countOfRarity(r);
            // A rarity with no goblins contributes nothing. Skipping it avoids a division by zero.
            if (total == 0) continue;
            int have = collectedCountOfRarity(r);
            sum += r.rarityBudget * ((double) have / total);
            if (have >= total) sum += r.setBonus;
        }
        // Each layer adds 20% to the collection bonus. Example: at layer 2, depth is 1.4, so a raw
        // sum of 0.05 becomes 1.07.
        double depth = 1 + GoblinEconomy.COLLECTION_DEPTH_BONUS * state.currentLayer;
        return 1 + sum * depth;
    }

    /** Share of {@link #collectionMultiplier} that a single goblin of {@code g}'s rarity adds (without set bonus). */
    public double collectionGoblinBonus(CollectibleGoblin g) {
        int count = CollectibleGoblin.countOfRarity(g.rarity);
        if (count == 0) return 0;
        double depth = 1 + GoblinEconomy.COLLECTION_DEPTH_BONUS * state.currentLayer;
        return g.rarity.rarityBudget / count * depth;
    }

    private int collectedCountOfRarity(Rarity r) {
        int n = 0;
        for (CollectibleGoblin g : CollectibleGoblin.ALL) if (g.rarity == r && state.collected.contains(g.name())) n++;
        return n;
    }

    /** Credit a collectible. Returns true only if it was newly added (not a duplicate). */
    private boolean grant(CollectibleGoblin g) {
        // The set holds enum names. A duplicate add returns false and leaves the state unchanged.
        boolean isNew = state.collected.add(g.name());
        if (isNew) dirty = true;
        return isNew;
    }

    /** Roll extra collectible finds from the chance, roll-count and cap upgrade levels (plus an optional guaranteed roll). */
    private List<CollectibleGoblin> rollBonusFinds(int chanceLvl, int rollsLvl, int capLvl, boolean guaranteed, Expedition e) {
        List<CollectibleGoblin> out = new ArrayList<>();
        if (chanceLvl <= 0 && !guaranteed) return out;
        int maxR = CollectibleGoblin.rosterMaxRarityOrdinal(state.currentLayer);
        // Example: a cap level of 1 allows at most 3 extra finds per claim.
        final int cap = 2 + capLvl;
        // The guaranteed roll comes first, so it always gets a slot. The cap counts only new
        // collectibles: a duplicate grant adds nothing to out and does not use up a slot.
        if (guaranteed && out.size() < cap) {
            CollectibleGoblin g = bonusRoll(e, maxR);
            if (g != null && grant(g)) out.add(g);
        }
        if (chanceLvl > 0) {
            // Each chance level adds 12% per attempt, so from level 9 on every attempt hits.
            // Example: level 2 with rolls level 1 gives 2 attempts at 24% each.
            double chance = 0.12 * chanceLvl;
            int attempts = 1 + rollsLvl;
            for (int i = 0; i < attempts && out.size() < cap; i++) {
                if (rng.nextDouble() < chance) {
                    CollectibleGoblin g = bonusRoll(e, maxR);
                    if (g != null && grant(g)) out.add(g);
                }
            }
        }
        return out;
    }
    private CollectibleGoblin bonusRoll(Expedition e, int maxR) {
        // Passing an expedition selects the expedition table. Passing null selects the wandering
        // table.
        return e != null ? Gacha.rollExpedition(e, state.collected, maxR, rng)
                : Gacha.rollWandering(state.collected, maxR, rng);
    }

    /** Active expedition, or {@code null} if none is running. */
    public Expedition activeExpedition() {
        return state.activeExpedition == null ? null : Expedition.valueOf(state.activeExpedition);
    }

    public boolean isExpeditionRunning() { return activeExpedition() != null; }
    public boolean isExpeditionReady() {
        return isExpeditionRunning() && System.currentTimeMillis() >= state.expeditionEndsMs;
    }
    public long expeditionRemainingMs() {
        return Math.max(0, state.expeditionEndsMs - System.currentTimeMillis());
    }

    /** Cost to send an expedition now — based on your rate without Frenzy ({@link #stableRate()}). */
    public BigDouble expeditionCost(Expedition e)    { return stableRate().multiply(e.costSeconds); }
    /** Plunder the expedition will award on completion (off your stable rate). */
    public BigDouble expeditionRewardPreview(Expedition e) {
        return stableRate().multiply(e.durationSeconds() * e.rewardMult);
    }

    /** How long {@code e} takes: Swift Scouts removes 8% per level (level 3 turns 600,000 ms into
     *  456,000 ms), never below 5 s. */
    public long expeditionDurationMs(Expedition e) {
        return Math.max(5_000, (long) (e.durationMs * (1.0 - 0.08 * gemUpgradeLevel(GemUpgrade.SWIFT_SCOUTS))));
    }

    /** Send the goblins on {@code e}. Returns false if one is already running or you can't afford it. */
    public boolean sendExpedition(Expedition e) {
        if (!loaded || isExpeditionRunning()) return false;
        BigDouble cost = expeditionCost(e);
        if (state.plunder.lessThan(cost)) return false;
        state.plunder = state.plunder.subtract(cost);
        // Swift Scouts removes 8% of the duration per level. Example: level 3 turns a 600,000 ms
        // trip into 456,000 ms. The result is never shorter than 5s.
        state.activeExpedition = e.name();
        state.expeditionEndsMs = System.currentTimeMillis() + expeditionDurationMs(e);
        // Fix the reward at launch so it can't be inflated while you wait.
        state.expeditionReward = stableRate().multiply(e.durationSeconds() * e.rewardMult);
        dirty = true;
        save();
        return true;
    }

    /** Collect a finished expedition: the up-front reward plus a chance to find a collectible. */
    public GachaResult claimExpedition() {
        // Returns null, not an empty result, while no expedition is running or it has not
        // finished. Callers must check for null.
        if (!isExpeditionReady()) return null;
        Expedition e = activeExpedition();
        // The payout is the amount stored by sendExpedition. Rate changes made during the wait do
        // not affect it.
        BigDouble reward = state.expeditionReward;   // fixed at launch (see sendExpedition)
        credit(reward);

        CollectibleGoblin found = null;
        // The find chance adds the upgrade bonus without a ceiling, so a total of 1.0 or more
        // always rolls.
        if (rng.nextDouble() < e.findChance + findChanceBonus()) {
            int maxR = CollectibleGoblin.rosterMaxRarityOrdinal(state.currentLayer);
            CollectibleGoblin g = Gacha.rollExpedition(e, state.collected, maxR, rng);
            if (g != null && grant(g)) found = g;
        }
        List<CollectibleGoblin> extras = rollBonusFinds(gemUpgradeLevel(GemUpgrade.STICKY_FINGERS),
                gemUpgradeLevel(GemUpgrade.GRABBY_HANDS), gemUpgradeLevel(GemUpgrade.BOTTOMLESS_SACK),
                gemUpgradeLevel(GemUpgrade.PIED_PIPER) > 0, e);
        state.activeExpedition = null;
        state.expeditionEndsMs = 0;
        state.expeditionReward = BigDouble.ZERO;
        dirty = true;
        save();
        return new GachaResult(reward, found, extras);
    }

    /** Catch a wandering goblin (tier 0 = common critter). */
    public GachaResult catchWanderingGoblin() { return catchWanderingGoblin(0); }

    /**
     * Catch a wandering goblin. Reward scales with the tier (rarer = much bigger Plunder burst), and
     * so does the found-collectible chance (tier 2 always finds), plus upgrade bonuses.
     */
    public GachaResult catchWanderingGoblin(int tier) {
        if (!loaded) return new GachaResult(BigDouble.ZERO, null);
        // Any tier other than 1 or 2 is treated as tier 0.
        double mult = switch (tier) { case 1 -> 6.0; case 2 -> 25.0; default -> 1.0; };
        BigDouble reward = rate().multiply(45 * mult);
        // With no income yet (rate 0), the burst falls back to 25 clicks' worth × mult. A fresh
        // save still gets something.
        if (reward.isZero()) reward = clickValue().multiply(25 * mult);
        credit(reward);

        CollectibleGoblin found = null;
        // Base find chance is 0.5 for tier 0, 0.75 for tier 1 and 1.0 for tier 2. The upgrade
        // bonus is added on top.
        double findP = (tier == 2 ? 1.0 : 0.5 + (tier == 1 ? 0.25 : 0.0)) + findChanceBonus();
        if (rng.nextDouble() < findP) {
            int maxR = CollectibleGoblin.rosterMaxRarityOrdinal(state.currentLayer);
            CollectibleGoblin g = Gacha.rollWandering(state.collected, maxR, rng);
            if (g != null && grant(g)) found = g;
        }
        List<CollectibleGoblin> extras = rollBonusFinds(gemUpgradeLevel(GemUpgrade.KEEN_SNOUT),
                gemUpgradeLevel(GemUpgrade.QUICK_PAWS), gemUpgradeLevel(GemUpgrade.LOOT_GOGGLES), false, null);
        dirty = true;
        save();
        return new GachaResult(reward, found, extras);
    }

    /**
     * Result of a loot-box roll: the Plunder reward, the collectible found (null on a miss), and the
     * additional collectibles granted by upgrade rolls.
     */
    @Environment(EnvType.CLIENT)
    public record GachaResult(BigDouble plunder, CollectibleGoblin found, List<CollectibleGoblin> extras) {
        public GachaResult(BigDouble plunder, CollectibleGoblin found) { this(plunder, found, List.of()); }
    }

    /** Add plunder to the balance, counting toward this run AND lifetime (for the audit board + gems). */
    private void credit(BigDouble amt) {
        state.plunder = state.plunder.add(amt);
        state.allTime = state.allTime.add(amt);
        state.lifetimePlunder = state.lifetimePlunder.add(amt);
    }

    // ----- Layers, depth & gems ------------------------------------------

    /** allTime Plunder needed to reach {@code layer} — grows by 2.5× per layer. */
    public static BigDouble layerThreshold(long layer) {
        if (layer < 1) return BigDouble.ZERO;
        // The threshold is 2.5e8 × 2.5^(layer − 1). Example: layer 1 needs 2.5e8, layer 2 needs
        // 6.25e8, layer 3 needs about 1.56e9.
        return BigDouble.of(250_000_000.0).multiply(BigDouble.fromLog10((layer - 1) * Math.log10(2.5)));
    }

    public long currentLayer() { return state.currentLayer; }
    /** Highest layer qualified this run from allTime Plunder. */
    public long qualifiedLayer() {
        long L = 0;
        while (L < 100_000 && state.allTime.greaterOrEqual(layerThreshold(L + 1))) L++;
        return L;
    }

    /** Layers past 10 are the Abyss. */
    public boolean isAbyssal() { return state.currentLayer > GoblinEconomy.CAMPAIGN_LAYERS; }
    /** True once you've hit any stage of the Abyss (so the Abyss gems show). */
    public boolean abyssReached() { return deepestLayerEver() > GoblinEconomy.CAMPAIGN_LAYERS; }
    /** The campaign runs flat to this layer; the Abyss opens after it. */
    public static int campaignLayers() { return GoblinEconomy.CAMPAIGN_LAYERS; }
    public static String layerLabel(long layer) {
        return (layer > GoblinEconomy.CAMPAIGN_LAYERS ? "Abyssal Layer " : "Layer ") + layer;
    }

    /** Whether your allTime qualifies you to take the plunge into the next layer. */
    public boolean canDescend() { return loaded && state.allTime.greaterOrEqual(layerThreshold(state.currentLayer + 1)); }

    /**
     * Descend to the next layer. Clears the collection (each layer's collectibles are found anew) and
     * awards gems for every second layer newly reached. Plunder and goblin levels carry over.
     */
    public boolean descend() {
        if (!canDescend()) return false;
        state.currentLayer++;
        boolean newDeepest = state.currentLayer > state.deepestLayer;
        if (newDeepest) state.deepestLayer = state.currentLayer;   // only the deepest ever counts for gems
        // The collection is cleared on every descent, whether or not the layer is a new deepest.
        state.collected.clear();     // each layer's collectibles are found by descending through it
        awardLayerGems();            // earn gems for the layers you've cleared (not re-cleared)
        dirty = true;
        save();
        // A new deepest layer is reported to the leaderboard.
        if (newDeepest) { submitScore(); maybeSubmitAudit(true); }
        return true;
    }

    /** Update the best-layer leaderboard score from your depth + Plunder, if connected and eligible. */
    private void submitScore() {
        // Cheated saves and saves that have never gone below the surface are never reported.
        // Without a community token nothing is sent.
        if (state.cheated || state.deepestLayer <= 0) return;
        ModConfig c = ModConfig.get();
        if (c.communityToken == null || c.communityToken.isBlank()) return;
        CommunityClient.submitGoblinScore(
                c.communityEndpointUrl, c.communityToken, c.communityUsername,
                (int) Math.min(state.deepestLayer, Integer.MAX_VALUE), state.lifetimePlunder.toString());
    }

    /** Anti-cheat update — piggybacks on the tick + layer clears so the board tracks live progress. */
    public void maybeSubmitAudit(boolean force) {
        if (!loaded) return;
        long now = System.currentTimeMillis();
        // Forced calls, used on a new deepest layer, skip both the interval and the unchanged-key
        // checks.
        if (!force && now - lastAuditMs < AUDIT_INTERVAL_MS) return;
        ModConfig c = ModConfig.get();
        if (c.communityToken == null || c.communityToken.isBlank()
                || c.communityEndpointUrl == null || c.communityEndpointUrl.isBlank()) return;
        // The key covers only depth and lifetime plunder. Spending or changing upgrades alone does
        // not count as new progress for the audit.
        String key = state.deepestLayer + "|" + state.lifetimePlunder.toString();
        // If nothing changed since the last report, the timer restarts without sending. An idle
        // player is re-checked only once per AUDIT_INTERVAL_MS, not on every tick.
        if (!force && key.equals(lastAuditKey)) { lastAuditMs = now; return; }
        lastAuditMs = now; lastAuditKey = key;
        CommunityClient.submitGoblinState(
                c.communityEndpointUrl, c.communityToken, c.communityUsername,
                exportCode(), (int) Math.min(state.deepestLayer, Integer.MAX_VALUE),
                state.lifetimePlunder.toString(), state.cheated);
    }

    /** Award gems owed for every second layer reached (times the Deep Veins bonus), minus those already claimed. */
    private void awardLayerGems() {
        long perMilestone = 1 + gemUpgradeLevel(GemUpgrade.DEEP_VEINS);
        // Gems are owed for every second layer of the deepest layer ever reached, times the
        // per-milestone count. Example: deepest 7 with Deep Veins 1 gives 3 × 2 = 6 owed. If 4
        // were already claimed, 2 are added. Re-reaching a layer after ascending owes nothing new.
        long owed = (deepestLayerEver() / 2) * perMilestone;
        // This resets on every call, so lastLayerGemAward() reports only the latest award.
        lastLayerGemAward = 0;
        if (owed > state.layerGemsClaimed) {
            long delta = owed - state.layerGemsClaimed;
            state.gems += delta;
            state.bonusGems += delta;
            state.layerGemsClaimed = owed;
            lastLayerGemAward = delta;
            dirty = true;
        }
    }

    /** Layer gems gained in the most recent award (0 if nothing new was owed). */
    private long lastLayerGemAward = 0;
    public long lastLayerGemAward() { return lastLayerGemAward; }

    /** Deepest layer cleared by this save (lifetime — survives ascending), for per-layer rewards. */
    public long deepestLayerEver() { return Math.max(state.deepestLayer, state.currentLayer); }

    /** Lifetime plunder needed for the first gem. */
    public static final BigDouble GEM_BASE = BigDouble.of(GoblinEconomy.GEM_BASE_PLUNDER);

    /** How many gems your lifetime plunder has earned: lifetime = base × (n)^3  ⇒  n = ∛(lifetime/base). */
    public long gemsEarnable() {
        if (state.lifetimePlunder.lessThan(GEM_BASE)) return 0;
        // n = ∛(lifetime / 3.5e7). Example: a lifetime of 2.8e8 is 8 × base, so n = 2.
        // Prospector's Eye level 2 makes that 2.4, which still floors to 2.
        double v = state.lifetimePlunder.divide(GEM_BASE).pow(1.0 / 3.0).toDouble();
        v *= 1.0 + 0.1 * gemUpgradeLevel(GemUpgrade.PROSPECTORS_EYE);   // surface gems sooner
        // The small epsilon keeps an exact cube from flooring to one less. For example, ∛8
        // computed as 1.9999999… still yields 2.
        return (long) Math.floor(v + 1e-9);
    }

    /** Lifetime plunder needed for your NEXT gem — the cube-root scaling means each costs more. */
    public BigDouble lifetimeForNextGem() {
        long next = gemsEarnable() + 1;
        // Example: with 2 gems earned, the next one needs 3³ × 3.5e7 = 9.45e8 lifetime plunder.
        // Prospector's Eye scales the earned count as in gemsEarnable(), so the need shrinks by
        // its cube; the first gem still needs GEM_BASE.
        double n = Math.max(1.0, next / (1.0 + 0.1 * gemUpgradeLevel(GemUpgrade.PROSPECTORS_EYE)));
        return GEM_BASE.multiply(n * n * n);
    }

    /** Gems you'd gain from an ascend right now — earned but not yet claimed. */
    public long pendingGems() { return Math.max(0, gemsEarnable() - state.gemsClaimed); }

    /** Can you ascend? Requires at least 1 pending gem. */
    public boolean canAscend() { return pendingGems() >= 1; }

    public long gems() { return state.gems; }
    public long gemsClaimed() { return state.gemsClaimed; }

    /** Permanent multiplier from the gems you've claimed — carries into every run. */
    public double soulMultiplier() {
        double per = 0.02 * (1.0 + 0.25 * gemUpgradeLevel(GemUpgrade.SOUL_HOARD));
        if (gemUpgradeLevel(GemUpgrade.ETERNAL_SOUL) > 0) per *= 2.0;
        per *= 1.0 + 0.1 * gemUpgradeLevel(GemUpgrade.VOID_SOUL);
        if (gemUpgradeLevel(GemUpgrade.ABYSS_HEART) > 0) per *= 1.5;
        // Each claimed or bonus gem adds 2% at base. Example: 10 claimed plus 5 bonus gems gives 1
        // + 0.02 × 15 = 1.3.
        return 1.0 + per * (state.gemsClaimed + state.bonusGems);
    }

    /** Per-tier decay of the share of deep-goblin levels kept on ascend. */
    private static final double DEEP_KEEP_DECAY = 0.6;

    /**
     * Ascend: claim pending gems, bank your lifetime plunder toward the leaderboard, and reset the
     * run. Kept across ascending: Void Gems (incl. bonus) and all gem-shop upgrades.
     */
    public boolean ascend() {
        if (!loaded || !canAscend()) return false;
        long pend = pendingGems();
        state.gems += pend;
        state.gemsClaimed += pend;
        // Gem Resonance: ascending also yields bonus gems.
        long resonance = gemUpgradeLevel(GemUpgrade.GEM_RESONANCE);
        if (resonance > 0) {
            state.gems += resonance;
            state.bonusGems += resonance;
        }
        // Record the current layer as the deepest if it is.
        long layer = currentLayer();
        // This runs before currentLayer is zeroed below, so the depth of this run is not lost.
        if (layer > state.deepestLayer) state.deepestLayer = layer;

        // Horde upgrades keep a share of goblin levels (veteran 8%/level, immortal 25%, maw 55%; the
        // largest applies), and inheritance (+2 per abyssal horde level) sets a minimum level.
        int inherit = gemUpgradeLevel(GemUpgrade.GOBLIN_INHERITANCE) + 2 * gemUpgradeLevel(GemUpgrade.ABYSSAL_HORDE);
        double keep = 0.08 * gemUpgradeLevel(GemUpgrade.VETERAN_HORDE);
        if (gemUpgradeLevel(GemUpgrade.IMMORTAL_HORDE) > 0) keep = Math.max(keep, 0.25);
        if (gemUpgradeLevel(GemUpgrade.MAW_OF_RUIN) > 0) keep = Math.max(keep, 0.55);
        for (int i = 0; i < Goblin.COUNT; i++) {
            // Example: Veteran Horde level 3 keeps 24%, so level 100 becomes 24. Inheritance sets
            // the floor even when nothing is kept.
            state.goblinLevels[i] = Math.max(inherit, (int) Math.floor(state.goblinLevels[i] * keep));
        }
        // Deep goblins keep a share that shrinks with each tier.
        for (DeepGoblin d : DeepGoblin.ALL) {
            int i = d.ordinal();
            // Example: keep 0.55 at tier index 2 gives 0.55 × 0.36 = 0.198, so 50 levels become 9.
            // Deep goblins get no inheritance floor.
            double dKeep = keep * Math.pow(DEEP_KEEP_DECAY, i);
            state.deepLevels[i] = (int) Math.floor(state.deepLevels[i] * dKeep);
        }
        Arrays.fill(state.abyssalLevels, 0);   // abyssal goblins are lost
        // The new run starts with 10 plunder, not 0. lifetimePlunder is deliberately left
        // untouched.
        state.plunder = BigDouble.of(10);
        state.allTime = BigDouble.ZERO;       // layer progress restarts
        state.currentLayer = 0;               // you start fresh at the surface
        // Collector's Instinct and Hoarder's Memory keep part of the collection across resets.
        double keepChance = 0.08 * gemUpgradeLevel(GemUpgrade.COLLECTORS_INSTINCT);
        int keepCollected = 2 * gemUpgradeLevel(GemUpgrade.HOARDERS_MEMORY);
        if (keepChance <= 0 && keepCollected <= 0) {
            state.collected.clear();
        } else {
            // Hoarder's Memory keeps a fixed number picked at random; each other one survives with
            // Collector's Instinct's chance.
            List<String> all = new ArrayList<>(state.collected);
            // After the shuffle, the first keepCollected entries are kept for certain. Example:
            // Hoarder's Memory 1 keeps 2 at random, and each other entry then gets an independent
            // keepChance roll.
            Collections.shuffle(all, rng);
            Set<String> kept = new HashSet<>();
            for (int i = 0; i < all.size(); i++) {
                if (i < keepCollected || rng.nextDouble() < keepChance) kept.add(all.get(i));
            }
            state.collected = kept;
        }
        state.biggerSackLevel = 0;
        state.goblinKingLevel = 0;
        state.frenzyLevel = 0;
        state.frenzyEndsMs = 0;
        state.frenzyReadyMs = 0;
        state.activeExpedition = null;   // cancel any active expedition (no refund)
        state.expeditionEndsMs = 0;
        state.expeditionReward = BigDouble.ZERO;
        dirty = true;
        save();
        // Report the score; cheated saves are skipped by submitScore.
        submitScore();
        return true;
    }

    // ----- Gem upgrades (permanent) ----------------------------------------

    public int gemUpgradeLevel(GemUpgrade u) {
        return state.gemUpgrades.getOrDefault(u.name(), 0);
    }

    public boolean gemUpgradeMaxed(GemUpgrade u) { return gemUpgradeLevel(u) >= u.maxLevel; }

    /** Gem cost of the next level of {@code u}. */
    public int gemUpgradeCost(GemUpgrade u) { return u.costAt(gemUpgradeLevel(u)); }

    /** Whether {@code u}'s Abyss gate and prerequisites are met. */
    public boolean gemUpgradeUnlocked(GemUpgrade u) {
        if (u.abyssal && deepestLayerEver() <= GoblinEconomy.CAMPAIGN_LAYERS) return false;
        if (u.requires != null && gemUpgradeLevel(u.requires) < u.reqLevel) return false;
        if (u.requires2 != null && gemUpgradeLevel(u.requires2) < u.reqLevel2) return false;
        return true;
    }

    /** Spend gems to buy/level {@code u}. Returns true on success. */
    public boolean buyGemUpgrade(GemUpgrade u) {
        if (!loaded || gemUpgradeMaxed(u) || !gemUpgradeUnlocked(u)) return false;
        int cost = gemUpgradeCost(u);
        if (state.gems < cost) return false;
        state.gems -= cost;
        state.gemUpgrades.merge(u.name(), 1, Integer::sum);
        // Raising Deep Veins recomputes what is owed for milestones already reached and pays the
        // difference at once.
        if (u == GemUpgrade.DEEP_VEINS) awardLayerGems();   // retroactive: +1 gem per past layer milestone
        dirty = true;
        save();
        return true;
    }

    /** Bonus on top of the base find chance: Lucky Charm, Pack Leader, Void Harvest and Glutton's Crown. */
    private double findChanceBonus() {
        return 0.05 * gemUpgradeLevel(GemUpgrade.LUCKY_CHARM)
                + 0.08 * gemUpgradeLevel(GemUpgrade.PACK_LEADER)
                + 0.15 * gemUpgradeLevel(GemUpgrade.VOID_HARVEST)
                + (gemUpgradeLevel(GemUpgrade.GLUTTONS_CROWN) > 0 ? 0.5 : 0);
    }

    // ----- Cheat tools ----------------------------------------------------

    /** Dev grant: add plunder (also counts toward lifetime). */
    public void devGrant(BigDouble amt) {
        if (!loaded) return;
        credit(amt);
        state.cheated = true;
        dirty = true;
        save();
    }
    public void devGrantGems(long n) { if (loaded && n > 0) { state.gems += n; state.cheated = true; dirty = true; save(); } }
    /** Dev: jump straight to a layer's depth. */
    public void devSetLayer(long layer) {
        if (!loaded || layer < 0) return;
        // The requested layer is clamped to 100,000 and marks the save as cheated, like the other
        // dev tools.
        state.currentLayer = (int) Math.min(layer, 100_000);
        if (state.currentLayer > state.deepestLayer) state.deepestLayer = state.currentLayer;
        state.cheated = true;
        dirty = true;
        save();
    }
    /** Whether this save used a cheat (excludes it from the leaderboard). */
    public boolean isCheated() { return state.cheated; }

    // ----- Encoded save code (Base64) ------------------------------------

    private static final String CODE_PREFIX = "BGGOB1:";

    /** Export this save as a shareable Base64 code. */
    public String exportCode() {
        try {
            String json = GSON.toJson(state);
            return CODE_PREFIX + Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
        } catch (Exception ex) { return ""; }
    }

    /** Import a code (replaces the current save). Returns true on success. */
    public boolean importCode(String code) {
        if (code == null) return false;
        String c = code.trim();
        // The prefix is optional, so a bare Base64 body is also accepted.
        if (c.startsWith(CODE_PREFIX)) c = c.substring(CODE_PREFIX.length());
        try {
            byte[] raw = Base64.getDecoder().decode(c.trim());
            State s = GSON.fromJson(new String(raw, StandardCharsets.UTF_8), State.class);
            if (s == null) return false;
            s.sanitize();
            // The import stamps lastSeenMs as now, so the next tick or load credits nothing for
            // the time before the import. resetGeneration is taken from the code as is. A code
            // below RESET_GENERATION is therefore wiped on the next load.
            s.lastSeenMs = System.currentTimeMillis();   // don't grant offline gain for an import
            state = s;
            loaded = true;
            dirty = true;
            save();
            return true;
        } catch (Exception ex) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] goblin importCode failed: {}", ex.getMessage());
            return false;
        }
    }

    /** Reset the entire save — all plunder, gems, goblins, layer, collectibles, upgrades — and lock it to the current format. */
    public void resetGame() {
        state = new State();
        // A deliberate reset is stamped with the current generation, so the next load does not
        // wipe it again.
        state.resetGeneration = RESET_GENERATION;   // a deliberate reset stays on the current format
        state.sanitize();
        state.lastSeenMs = System.currentTimeMillis();
        loaded = true;
        dirty = true;
        save();
    }

    // ----- Accessors ------------------------------------------------------

    public boolean isLoaded() { return loaded; }
    public BigDouble plunder() { return state.plunder; }
    public BigDouble allTime() { return state.allTime; }
    /** Lifetime total that mints gems. */
    public BigDouble lifetimePlunder() { return state.lifetimePlunder; }
    public BigDouble rate() { return GoblinEconomy.ratePerSecond(state.goblinLevels, effectiveDeepLevels(), state.abyssalLevels, productionMultiplier()); }
    /** {@link #rate()} without the transient Frenzy multiplier — for stable cost/reward base. */
    public BigDouble stableRate() { return GoblinEconomy.ratePerSecond(state.goblinLevels, effectiveDeepLevels(), state.abyssalLevels, permanentMultiplier()); }

    public int level(Goblin g) { return state.goblinLevels[g.ordinal()]; }
    public BigDouble costOf(Goblin g) { return GoblinEconomy.costOf(g, state.goblinLevels[g.ordinal()]); }
    public boolean canAfford(Goblin g) { return state.plunder.greaterOrEqual(costOf(g)); }

    /** Effective offline-earnings fraction (0.5 base + upgrades). Applied first so the
     *  time cap can scale off it. */
    public double offlineFraction() {
        // The base is 0.5. Each Dream Plunder level adds 0.03. Endless Slumber and Maw of Ruin
        // multiply, so both together scale by 1.4375. Nothing caps this value at 1.
        double f = 0.5 + 0.03 * gemUpgradeLevel(GemUpgrade.DREAM_PLUNDER)
                + 0.04 * gemUpgradeLevel(GemUpgrade.DREAM_TIDE)
                + 0.02 * gemUpgradeLevel(GemUpgrade.DREAMLESS_VOID);
        if (gemUpgradeLevel(GemUpgrade.ENDLESS_SLUMBER) > 0) f *= 1.15;
        if (gemUpgradeLevel(GemUpgrade.MAW_OF_RUIN) > 0) f *= 1.25;
        return f;
    }
    /** Effective offline cap in hours (base + upgrades, penalized by Dream Tide; min 1h). */
    public double offlineCapHours() {
        double cap = 6.0 + 2.0 * gemUpgradeLevel(GemUpgrade.DEEPER_POCKETS)
                + 4.0 * gemUpgradeLevel(GemUpgrade.ETERNAL_SNOOZE)
                - 0.5 * gemUpgradeLevel(GemUpgrade.DREAM_TIDE);
        // Dream Tide lowers the cap, but it never drops below 1h.
        return Math.max(1.0, cap);
    }
    /** Offline cap scaled by the 1/fraction factor used on load (for the timer UI). */
    public double effectiveOfflineCapHours() {
        double f = offlineFraction();
        return offlineCapHours() * Math.min(2.0, Math.max(1.0, 1.0 / f));
    }
    public BigDouble lastOfflineGain() { return lastOfflineGain; }

    public int biggerSackLevel() { return state.biggerSackLevel; }
    public int goblinKingLevel() { return state.goblinKingLevel; }
    public int frenzyLevel() { return state.frenzyLevel; }
    public BigDouble biggerSackCost() { return GoblinEconomy.biggerSackCost(state.biggerSackLevel); }
    public BigDouble goblinKingCost() { return GoblinEconomy.goblinKingCost(state.goblinKingLevel); }
    public BigDouble frenzyCost() { return GoblinEconomy.frenzyCost(state.frenzyLevel); }
    public boolean canAfford(BigDouble cost) { return state.plunder.greaterOrEqual(cost); }

    /** epoch-ms of the next pending wandering-goblin spawn (persisted for the overlay). */
    public long nextWanderMs() { return state.nextWanderMs; }
    public void setNextWanderMs(long ms) {
        // The state is marked dirty only on a real change. Repeating the same value does not
        // trigger throttled saves.
        if (state.nextWanderMs != ms) { state.nextWanderMs = ms; dirty = true; }
    }

    public boolean isFrenzyOwned() { return state.frenzyLevel > 0; }
    public boolean isFrenzyActive() { return System.currentTimeMillis() < state.frenzyEndsMs; }
    public boolean isFrenzyReady() {
        return isFrenzyOwned() && !isFrenzyActive() && System.currentTimeMillis() >= state.frenzyReadyMs;
    }
    public long frenzyRemainingMs() { return Math.max(0, state.frenzyEndsMs - System.currentTimeMillis()); }
    public long frenzyCooldownMs() { return Math.max(0, state.frenzyReadyMs - System.currentTimeMillis()); }
    public double frenzyMultiplier() { return GoblinEconomy.frenzyMultiplier(state.frenzyLevel); }

    public BigDouble clickValue() {
        BigDouble v = GoblinEconomy.clickValue(state.biggerSackLevel).multiply(collectionMultiplier());
        int surge = gemUpgradeLevel(GemUpgrade.CLICK_SURGE);
        if (surge > 0) v = v.add(rate().multiply(0.05 * surge));   // +5% of income per level, on click
        return v;
    }

    // ----- Multiplier breakdown (for the overlay) -------------------------

    /** The permanent multiplier — Goblin King × collection × all gem prestige (no transient perks). */
    public double permanentMultiplier() {
        return kingMultiplier() * collectionMultiplier() * soulMultiplier()
                * (1.0 + 0.1 * gemUpgradeLevel(GemUpgrade.GOLDEN_TOUCH))
                * (1.0 + 0.02 * gemUpgradeLevel(GemUpgrade.MIDAS_PILE) * goblinTypesOwned())
                * Math.pow(1.35, gemUpgradeLevel(GemUpgrade.COMPOUND_GREED))
                * Math.pow(1.2, gemUpgradeLevel(GemUpgrade.GREED_INCARNATE))
                * (gemUpgradeLevel(GemUpgrade.GILDED_AVARICE) > 0 ? 2.0 : 1.0)
                * Math.pow(1.5, gemUpgradeLevel(GemUpgrade.VOID_GREED))
                * (gemUpgradeLevel(GemUpgrade.ABYSS_HEART) > 0 ? 3.0 : 1.0)
                * (gemUpgradeLevel(GemUpgrade.GLUTTONS_CROWN) > 0 ? 2.5 : 1.0)
                * (1.0 + abyssalGlobalBoost());
    }

    /** Labeled, effective (≠1×) multipliers currently in effect — what the UI renders. */
    public List<MultLine> multiplierBreakdown() {
        List<MultLine> out = new ArrayList<>();
        // Factors at or below about 1× are left out, so only multipliers that change output are
        // listed. This list mirrors permanentMultiplier, so the two must change together. Frenzy
        // is appended only while it is active.
        BiConsumer<String, Double> add = (l, m) -> { if (m > 1.0001) out.add(new MultLine(l, m)); };
        add.accept("Goblin King", kingMultiplier());
        add.accept("Collection", collectionMultiplier());
        add.accept("Gem Soul", soulMultiplier());
        add.accept("Golden Touch", 1.0 + 0.1 * gemUpgradeLevel(GemUpgrade.GOLDEN_TOUCH));
        add.accept("Midas Pile", 1.0 + 0.02 * gemUpgradeLevel(GemUpgrade.MIDAS_PILE) * goblinTypesOwned());
        add.accept("Compound Greed", Math.pow(1.35, gemUpgradeLevel(GemUpgrade.COMPOUND_GREED)));
        add.accept("Greed Incarnate", Math.pow(1.2, gemUpgradeLevel(GemUpgrade.GREED_INCARNATE)));
        add.accept("Gilded Avarice", gemUpgradeLevel(GemUpgrade.GILDED_AVARICE) > 0 ? 2.0 : 1.0);
        add.accept("Void Greed", Math.pow(1.5, gemUpgradeLevel(GemUpgrade.VOID_GREED)));
        add.accept("Abyss Heart", gemUpgradeLevel(GemUpgrade.ABYSS_HEART) > 0 ? 3.0 : 1.0);
        add.accept("Glutton's Crown", gemUpgradeLevel(GemUpgrade.GLUTTONS_CROWN) > 0 ? 2.5 : 1.0);
        add.accept("Abyssal goblins", 1.0 + abyssalGlobalBoost());
        if (isFrenzyActive()) add.accept("Frenzy", GoblinEconomy.frenzyMultiplier(state.frenzyLevel));
        return out;
    }

    @Environment(EnvType.CLIENT)
    public record MultLine(String label, double mult) {}

    /** Goblin-King multiplier: {@code 1 + (0.05 + 0.01×Royal Decree)×levels}. */
    public double kingMultiplier() {
        double perLevel = 0.05 + 0.01 * gemUpgradeLevel(GemUpgrade.ROYAL_DECREE);
        // Example: Royal Decree 2 gives 0.07 per level, so 10 King levels make 1.7.
        return 1 + perLevel * state.goblinKingLevel;
    }

    private int goblinTypesOwned() {
        int n = 0;
        for (int i = 0; i < Goblin.COUNT; i++) if (state.goblinLevels[i] > 0) n++;
        return n;
    }

    /** Combined multiplier applied to goblin production (permanent × transient Frenzy). */
    public double productionMultiplier() {
        double m = permanentMultiplier();
        if (isFrenzyActive()) m *= GoblinEconomy.frenzyMultiplier(state.frenzyLevel);
        return m;
    }

    // ----- State model (Gson) ----------------------------------------------

    @Environment(EnvType.CLIENT)
    private static final class State {
        int[] goblinLevels = new int[Goblin.COUNT];
        int[] deepLevels = new int[DeepGoblin.COUNT];
        int[] abyssalLevels = new int[AbyssalGoblin.COUNT];
        BigDouble plunder = BigDouble.ZERO;
        BigDouble allTime = BigDouble.ZERO;
        long lastSeenMs = 0;
        double offlineCapHours = GoblinEconomy.DEFAULT_OFFLINE_CAP_HOURS;
        int biggerSackLevel = 0;
        int goblinKingLevel = 0;
        int frenzyLevel = 0;
        long frenzyEndsMs = 0;      // epoch-ms the active frenzy ends
        long frenzyReadyMs = 0;     // epoch-ms the frenzy is available again
        Set<String> collected = new HashSet<>();   // goblin names owned via the loot box
        String activeExpedition = null;   // expedition name, or null
        long expeditionEndsMs = 0;
        BigDouble expeditionReward = BigDouble.ZERO;  // fixed payout, computed at launch
        BigDouble lifetimePlunder = BigDouble.ZERO;  // sum of every credit(), lifetime (kept on ascend)
        long gems = 0;          // unspent upgrade gems (persist across ascends)
        long gemsClaimed = 0;   // total gems gained from ascending (drives the permanent soul boost)
        long bonusGems = 0;     // bonus gems from Gem Resonance and layer awards
        long layerGemsClaimed = 0;   // gems already awarded for deep layers (retroactive every-other-layer claim)
        int resetGeneration = 0; // local-data format marker — save files below RESET_GENERATION are wiped
        long deepestLayer = 0; // the single deepest layer ever cleared — the leaderboard + gem metric
        int currentLayer = 0;   // your active layer (0 = surface; ascend = reset to 0)
        Map<String, Integer> gemUpgrades = new HashMap<>();
        boolean cheated = false;   // excludes this save from the leaderboard if true
        long nextWanderMs = 0;     // when the next wandering goblin event fires (persisted)

        void sanitize() {
            if (goblinLevels == null || goblinLevels.length != Goblin.COUNT) goblinLevels = new int[Goblin.COUNT];
            for (int i = 0; i < goblinLevels.length; i++) if (goblinLevels[i] < 0) goblinLevels[i] = 0;
            if (deepLevels == null || deepLevels.length != DeepGoblin.COUNT) deepLevels = new int[DeepGoblin.COUNT];
            for (int i = 0; i < deepLevels.length; i++) if (deepLevels[i] < 0) deepLevels[i] = 0;
            if (abyssalLevels == null || abyssalLevels.length != AbyssalGoblin.COUNT) abyssalLevels = new int[AbyssalGoblin.COUNT];
            for (int i = 0; i < abyssalLevels.length; i++) if (abyssalLevels[i] < 0) abyssalLevels[i] = 0;
            if (plunder == null) plunder = BigDouble.ZERO;
            if (allTime == null) allTime = BigDouble.ZERO;
            if (offlineCapHours <= 0) offlineCapHours = GoblinEconomy.DEFAULT_OFFLINE_CAP_HOURS;
            if (biggerSackLevel < 0) biggerSackLevel = 0;
            if (goblinKingLevel < 0) goblinKingLevel = 0;
            if (frenzyLevel < 0) frenzyLevel = 0;
            if (collected == null) collected = new HashSet<>();
            if (expeditionReward == null) expeditionReward = BigDouble.ZERO;
            if (lifetimePlunder == null) lifetimePlunder = BigDouble.ZERO;
            if (gemUpgrades == null) gemUpgrades = new HashMap<>();
            if (gems < 0) gems = 0;
            if (gemsClaimed < 0) gemsClaimed = 0;
            if (bonusGems < 0) bonusGems = 0;
            if (layerGemsClaimed < 0) layerGemsClaimed = 0;
            if (deepestLayer < 0) deepestLayer = 0;
            if (currentLayer < 0) currentLayer = 0;
        }
    }
}
