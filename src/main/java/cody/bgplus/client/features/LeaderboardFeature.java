package cody.bgplus.client.features;

import cody.bgplus.client.CoinTracker;
import cody.bgplus.client.ProfessionTracker;
import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.community.CommunityClient;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.stats.FishingTracker;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

/**
 * Feeds the community leaderboards the Stats screen ranks: this player's class level, coin
 * balance and profession, proficiency and reputation levels, and the fishing log's totals
 * (catches, biggest fish, species found), uploaded at most every five minutes while playing on
 * an allowed server with a community login, and only when something changed since the last upload.
 */
@Environment(EnvType.CLIENT)
public class LeaderboardFeature {
    private static final long INTERVAL_MS = 5 * 60_000L;
    static long lastCheckMs = 0;
    private static String lastStats = null, lastFishing = null;

    public void register() {
        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            if (mc.field_1724 == null || !ServerGuard.isAllowed()) return;
            long now = System.currentTimeMillis();
            if (lastCheckMs != 0 && now - lastCheckMs < INTERVAL_MS) return;
            if (upload()) lastCheckMs = now;
        });
    }

    /** Uploads what changed since the last upload; nothing without a login. True when there is something to send. */
    static boolean upload() {
        ModConfig c = ModConfig.get();
        if (c.communityToken.isBlank() || c.communityUsername.isBlank()) return false;
        int classLevel = 0;
        List<CommunityClient.SkillLevel> skills = new ArrayList<>();
        for (ProfessionTracker.Entry e : ProfessionTracker.professions) {
            if (e.isClassLevel) classLevel = e.level;
            else if (e.kind != null && e.level > 0) skills.add(new CommunityClient.SkillLevel(e.name, e.kind, e.level));
        }
        long coins = coins(CoinTracker.balance);
        String stats = classLevel + "|" + coins + "|" + skills;
        // Nothing read yet (no class level, balance unknown, no skills) is not worth a row.
        boolean any = classLevel > 0 || coins > 0 || !skills.isEmpty();
        if (any && !stats.equals(lastStats)) {
            lastStats = stats;
            CommunityClient.submitPlayerStats(c.communityEndpointUrl, c.communityToken, c.communityUsername,
                    classLevel, coins, skills);
        }
        FishingTracker f = FishingTracker.get();
        int catches = (int) f.catchesSince(0);
        double biggest = 0;
        for (FishingTracker.FishStats s : f.computeStats(0)) biggest = Math.max(biggest, s.biggestCm);
        int species = f.uniqueSpeciesAllTime();
        String fishing = catches + "|" + biggest + "|" + species;
        if (catches > 0 && !fishing.equals(lastFishing)) {
            lastFishing = fishing;
            CommunityClient.submitFishingStats(c.communityEndpointUrl, c.communityToken, c.communityUsername,
                    catches, biggest, species);
        }
        return any || catches > 0;
    }

    /** The whole coins of a balance as the server prints it ("1,234.5" is 1234); 0 when unknown. */
    static long coins(String balance) {
        if (balance == null) return 0;
        String s = balance.replace(",", "").trim();
        int dot = s.indexOf('.');
        if (dot >= 0) s = s.substring(0, dot);
        try { return Long.parseLong(s); } catch (NumberFormatException e) { return 0; }
    }
}
