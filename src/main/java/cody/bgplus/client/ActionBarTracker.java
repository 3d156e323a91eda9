package cody.bgplus.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** The last action-bar text the server sent, for the debug copy command. */
@Environment(EnvType.CLIENT)
public final class ActionBarTracker {
    /** Plain text of the last action bar, or null before the first one. */
    public static volatile String lastText;

    private ActionBarTracker() {}
}
