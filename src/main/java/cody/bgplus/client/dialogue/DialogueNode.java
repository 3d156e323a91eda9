package cody.bgplus.client.dialogue;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * One page of a conversation: its lines are spoken in order, then either the choices are offered
 * or the conversation moves on to {@link #next} (none = the conversation ends).
 */
@Environment(EnvType.CLIENT)
public final class DialogueNode {
    public String id;
    public List<DialogueLine> lines = new ArrayList<>();
    public List<Choice> choices = new ArrayList<>();
    public String next;

    /** A reply the player can pick: jumps to node {@code to}, or runs {@code action} ("end", "shop"). */
    @Environment(EnvType.CLIENT)
    public static final class Choice {
        public String label;
        public String to;
        public String action;
    }
}
