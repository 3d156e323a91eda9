package cody.bgplus.client.dev;

import cody.bgplus.client.config.ModConfig;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

/**
 * Central gate for the dev-test toolkit: the config flag
 * {@code devToolsEnabled}, the owner-token check and the rune vault switch.
 */
@Environment(EnvType.CLIENT)
public final class DevKit {
    private DevKit() {}

    /** True only when the user turned the dev-test toolkit on AND is inside a
     *  single-player world. */
    public static boolean enabled() {
        // The toolkit flag alone is not enough; a single-player world is also required.
        return authoring() && testWorld();
    }

    /** SHA-256 of the owner's community token. Empty/blank = no token gate. */
    private static final String OWNER_TOKEN_HASH =
        "e1f640c3383e20d81d2828e41a21adb7f13acc6ee4dd893f8db4f2d1095c8960";

    /** True when the config flag for the dev toolkit is on. */
    public static boolean authoring() {
        return ModConfig.get().devToolsEnabled;
    }

    /** SHA-256 hex of this client's community token, or "" signed-out. */
    public static String tokenHash() {
        String tok = ModConfig.get().communityToken;
        // The token is trimmed first so that stray whitespace in the config still yields the same
        // hash.
        return tok == null || tok.isBlank() ? "" : sha256(tok.trim());
    }

    /** The CURRENT account is the owner (token hash matches OWNER_TOKEN_HASH). */
    public static boolean isOwner() {
        if (OWNER_TOKEN_HASH == null || OWNER_TOKEN_HASH.isBlank()) return false;
        String h = tokenHash();
        // A signed-out client ("" hash) never matches. The comparison ignores case, so an
        // upper-case hex constant also matches.
        return !h.isEmpty() && OWNER_TOKEN_HASH.equalsIgnoreCase(h);
    }

    /** Owner-only authoring tools: needs the toolkit on, and the owner token
     *  when an owner hash is set. */
    public static boolean ownerDevAllowed() {
        if (!authoring()) return false;
        if (OWNER_TOKEN_HASH != null && !OWNER_TOKEN_HASH.isBlank()) return isOwner();
        return true; // ungated: any enabled client may use the owner tools
    }

    /** Goblin tools use the same gate as {@link #ownerDevAllowed}. */
    public static boolean goblinDevAllowed() {
        return ownerDevAllowed();
    }

    private static String sha256(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256")
                .digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(64);
            // Each byte becomes two lowercase hex digits: 32 bytes give 64 characters.
            for (byte b : d) sb.append(Character.forDigit((b >> 4) & 0xF, 16))
                              .append(Character.forDigit(b & 0xF, 16));
            return sb.toString();
        } catch (Exception e) {
            // Returning "" here makes isOwner() false.
            return "";
        }
    }

    /** Rune vault is on when the toolkit is on or {@code runeVaultEnabled} is set. */
    public static boolean vaultEnabled() {
        // Unlike enabled(), this does not require a single-player world.
        return authoring() || ModConfig.get().runeVaultEnabled;
    }

    /** True inside a single-player (integrated server) world. */
    public static boolean testWorld() {
        class_310 c = class_310.method_1551();
        return c != null && c.method_1496();
    }
}
