package cody.bgplus.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;

/**
 * Tells apart a menu the player asked for (by sending a profile-family command)
 * from one the mod opened on its own.
 */
@Environment(EnvType.CLIENT)
public final class PlayerMenuIntent {

    /** How long after a manual command the player counts as having requested the menu. */
    private static final long USER_REQUEST_MS = 5000L;

    /** How long after a dismissal it counts as recent. */
    private static final long DISMISS_COOLDOWN_MS = 8000L;

    private PlayerMenuIntent() {}

    private static volatile long userCommandMs = 0L;
    private static volatile long dismissedMs   = 0L;

    /** True for the four profile-family commands (first word only, case-insensitive). */
    private static boolean isProfileFamily(String command) {
        // Only the first word is compared. Example: "  Profile Bob" becomes "profile". A command
        // with no space is used whole.
        String first = command.strip().toLowerCase();
        int sp = first.indexOf(' ');
        if (sp > 0) first = first.substring(0, sp);
        return switch (first) {
            case "profile", "professions", "proficiencies", "reputations" -> true;
            default -> false;
        };
    }

    public static void register() {
        /* Background sends wrap themselves in ContainerGuard.sendBackground and
         * must not count as a user request; only a manual family command does. */
        ClientSendMessageEvents.COMMAND.register(command -> {
            if (ContainerGuard.isBackgroundSend()) return;
            if (isProfileFamily(command)) markUserRequest();
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> { reset(); ContainerGuard.reset(); });
    }

    /** Marks a deliberate user request. */
    public static void markUserRequest() {
        userCommandMs = System.currentTimeMillis();
    }

    /** Marks that the user just closed a menu. */
    public static void markDismissed() {
        dismissedMs = System.currentTimeMillis();
    }

    public static boolean userRequestedRecently() {
        // Strictly less than 5000 ms. After reset, userCommandMs is 0, so this is false.
        return System.currentTimeMillis() - userCommandMs < USER_REQUEST_MS;
    }

    public static boolean dismissedRecently() {
        // Strictly less than 8000 ms. With dismissedMs at 0 this is false.
        return System.currentTimeMillis() - dismissedMs < DISMISS_COOLDOWN_MS;
    }

    public static void reset() {
        userCommandMs = 0;
        dismissedMs   = 0;
    }
}
