package cody.bgplus.client;

import cody.bgplus.client.config.ModConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_642;

@Environment(EnvType.CLIENT)
public final class ServerGuard {

    private ServerGuard() {}

    /**
     * Returns true if the module is allowed to run on the current server.
     * If serverFilter is empty, returns true (no filtering).
     * If no server is connected, returns true.
     * Otherwise, the server's address must contain serverFilter (case-insensitive).
     */
    public static boolean isAllowed() {
        ModConfig config = ModConfig.get();
        // Trimmed, so a filter of only spaces counts as no filter.
        String filter = config.serverFilter.trim();
        if (filter.isEmpty()) return true;
        class_642 server = class_310.method_1551().method_1558();
        if (server == null) return true; // singleplayer or loading
        // Case-insensitive substring match. Example: the filter "game" passes any address that
        // contains "game".
        return server.field_3761.toLowerCase().contains(filter.toLowerCase());
    }

    /**
     * True when the player is on a connected server the filter permits. Stricter
     * than {@link #isAllowed()}, which also passes when no server is connected.
     */
    public static boolean onLiveServer() {
        // Adds the connection check that isAllowed skips, so having no server gives false here.
        return isAllowed() && class_310.method_1551().method_1558() != null;
    }

    /** Address fragments that identify a Blockgame server by default. */
    private static final String[] BLOCKGAME_HOSTS = { "blockgame" };

    /**
     * True when the current server is a recognized Blockgame host.
     * If the user has set a custom serverFilter, that's treated as the sole source
     * of truth. Otherwise the built-in Blockgame list is consulted.
     * Returns false when no server is connected.
     */
    public static boolean onBlockgame() {
        class_642 server = class_310.method_1551().method_1558();
        if (server == null) return false;
        // A null address becomes "", so it matches no non-empty filter or host.
        String ip = server.field_3761 == null ? "" : server.field_3761.toLowerCase();
        String filter = ModConfig.get().serverFilter.trim().toLowerCase();
        // A custom filter replaces the built-in host list entirely. The list is used only when the
        // filter is empty.
        if (!filter.isEmpty()) return ip.contains(filter);
        for (String host : BLOCKGAME_HOSTS) {
            if (ip.contains(host)) return true;
        }
        return false;
    }
}
