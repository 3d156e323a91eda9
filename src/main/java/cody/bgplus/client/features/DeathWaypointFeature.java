package cody.bgplus.client.features;

import cody.bgplus.BlockgamePlus;
import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_746;

import org.jetbrains.annotations.Nullable;

/**
 * On death (the player's health reaching zero), drops a waypoint at the death point when
 * {@code deathWaypointEnabled} and tells the player where it is, and with {@code deathAutoRespawn}
 * asks the server to respawn at once instead of waiting on the Respawn button. The waypoint is kept
 * in {@code bgplus/death-waypoint.json} until the next death or {@code /bgplus death clear}.
 */
@Environment(EnvType.CLIENT)
public final class DeathWaypointFeature {

    /** Where the player last died: block coordinates and the dimension id. */
    @Environment(EnvType.CLIENT)
    public static final class DeathPoint {
        public int x, y, z;
        public String dim;
        public long timeMs;
    }

    private static final Gson GSON = new Gson();
    private static DeathPoint current;
    private static boolean loaded;
    private boolean wasDead;

    public void register() {
        current();
        ClientTickEvents.END_CLIENT_TICK.register(this::tick);
    }

    private void tick(class_310 mc) {
        class_746 p = mc.field_1724;
        if (p == null || mc.field_1687 == null) { wasDead = false; return; }
        boolean dead = p.method_29504();
        boolean edge = dead && !wasDead;
        wasDead = dead;
        if (!edge || !ServerGuard.isAllowed()) return;
        onDeath(mc, ModConfig.get());
    }

    static void onDeath(class_310 mc, ModConfig cfg) {
        class_746 p = mc.field_1724;
        if (cfg.deathWaypointEnabled) {
            DeathPoint dp = new DeathPoint();
            dp.x = (int) Math.floor(p.method_23317());
            dp.y = (int) Math.floor(p.method_23318());
            dp.z = (int) Math.floor(p.method_23321());
            dp.dim = mc.field_1687.method_27983().method_29177().toString();
            dp.timeMs = System.currentTimeMillis();
            set(dp);
            p.method_7353(class_2561.method_43470("§c☠ §f[Blockgame+] Death waypoint set at §c"
                    + dp.x + ", " + dp.y + ", " + dp.z + "§f. §7(/bgplus death)"), false);
        }
        if (cfg.deathAutoRespawn) {
            p.method_7331();
            // The respawn answer replaces the death screen; don't leave it open meanwhile.
            mc.method_1507(null);
        }
    }

    private static Path file() {
        return FabricLoader.getInstance().getGameDir().resolve("bgplus/death-waypoint.json");
    }

    /** The last death point, or null when none is set. */
    @Nullable
    public static synchronized DeathPoint current() {
        if (!loaded) {
            loaded = true;
            Path p = file();
            if (Files.exists(p)) {
                try {
                    DeathPoint dp = GSON.fromJson(Files.readString(p), DeathPoint.class);
                    if (dp != null && dp.dim != null) current = dp;
                } catch (IOException | RuntimeException e) {
                    BlockgamePlus.LOGGER.warn("[Blockgame+] Could not read {}: {}", p, e.toString());
                }
            }
        }
        return current;
    }

    private static synchronized void set(@Nullable DeathPoint dp) {
        current();
        current = dp;
        Path p = file();
        try {
            if (dp == null) Files.deleteIfExists(p);
            else {
                Files.createDirectories(p.getParent());
                Files.writeString(p, GSON.toJson(dp));
            }
        } catch (IOException e) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Could not write {}: {}", p, e.toString());
        }
    }

    /** Removes the death waypoint. */
    public static void clear() {
        set(null);
    }
}
