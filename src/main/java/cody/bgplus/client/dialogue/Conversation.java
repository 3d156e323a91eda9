package cody.bgplus.client.dialogue;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1309;

/**
 * An NPC conversation as saved on disk: who speaks, the skin of the portrait, what NPC it belongs
 * to (by name or skin hash, or an entity type) and its nodes.
 */
@Environment(EnvType.CLIENT)
public final class Conversation {
    public String id;
    public String speaker;
    /** Node the first talk starts at. */
    public String start;
    /** Node later talks start at (blank = {@link #start}). */
    public String repeatStart;
    public SkinRef skin = new SkinRef();
    public Trigger trigger = new Trigger();
    /** Entity type id of an entity NPC ("minecraft:villager"); null for a player-shaped NPC. */
    public String entityType;
    /** True when the portrait is the live entity's own model. */
    public boolean entityNpc;
    public List<DialogueNode> nodes = new ArrayList<>();
    /** The NPC this conversation was opened on (not saved). */
    public transient class_1309 liveEntity;

    /** The start node, or null when there is none. */
    public DialogueNode startNode() {
        return node(start);
    }

    /** The node with this id, or null. */
    public DialogueNode node(String nodeId) {
        if (nodeId == null || nodes == null) return null;
        for (DialogueNode n : nodes) if (n != null && nodeId.equals(n.id)) return n;
        return null;
    }

    /** Where the portrait skin comes from: a bundled file, a skin URL or a player name. */
    @Environment(EnvType.CLIENT)
    public static final class SkinRef {
        public String file;
        public String url;
        public String user;
        public boolean slim;
    }

    /** What NPC opens this conversation: its shown name or its skin hash. */
    @Environment(EnvType.CLIENT)
    public static final class Trigger {
        public String name;
        public String skinHash;
    }
}
