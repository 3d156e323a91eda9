package cody.bgplus.client;

import cody.bgplus.client.config.ModConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** The one switch for the mod's own network traffic: off while the Offline mode setting is on. */
@Environment(EnvType.CLIENT)
public final class NetGuard {
    private NetGuard() {}

    public static boolean online() {
        return !ModConfig.get().offlineMode;
    }
}
