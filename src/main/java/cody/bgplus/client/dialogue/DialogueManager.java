package cody.bgplus.client.dialogue;

import cody.bgplus.client.gui.DialogueDebugScreen;
import cody.bgplus.client.gui.DialogueEditScreen;
import cody.bgplus.client.gui.DialogueScreen;

import java.util.function.Supplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2824;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_634;
import net.minecraft.class_742;
import net.minecraft.class_8685;

/**
 * Entry point to open dialogues, the dialogue editor and the debug preview.
 */
@Environment(EnvType.CLIENT)
public final class DialogueManager {

    private DialogueManager() {}

    /** Start a dialogue; the id is currently ignored and the demo conversation opens. */
    public static void start(String id) {
        // The id argument is never used.
        open(demoMayor());
    }

    /**
     * Open the dialogue page for a right-clicked entity. Returns true if a
     * conversation is registered for it (the dialogue is queued), false otherwise.
     */
    public static boolean openForEntity(class_1297 e) {
        Conversation c = ConversationRegistry.forEntity(e);
        if (c == null) return false;
        // Keep a live handle to the entity.
        if (e instanceof class_1309 le) c.liveEntity = le;
        // class_742 instances keep the liveEntity set above but never get entityNpc, so they
        // render from a skin.
        if (e instanceof class_1309 le && !(e instanceof class_742)) {
            // Entity NPC: animate the actual model.
            c.entityNpc = true;
            c.liveEntity = le;
        } else if (skinEmpty(c.skin) && e instanceof class_742 acp) {
            // Player NPC with no authored skin - fall back to the skin URL it displays.
            try {
                String url = acp.method_52814().comp_1911();
                if (url != null && !url.isBlank()) {
                    if (c.skin == null) c.skin = new Conversation.SkinRef();
                    c.skin.url = url;
                }
            } catch (Throwable ignored) {}
        }
        open(c);
        return true;
    }

    /**
     * Open a shopkeeper's server-side shop UI on the real NPC entity by sending
     * an interact-at packet followed by an interact packet.
     */
    public static void openServerShop(Conversation c) {
        class_310 mc = class_310.method_1551();
        // Without a player or connection, this returns silently with no chat message.
        if (mc.field_1724 == null || mc.method_1562() == null) return;
        class_1297 npc = c == null ? null : c.liveEntity;
        if (npc == null || npc.method_31481()) {
            // No live NPC entity to interact with.
            mc.field_1724.method_7353(class_2561.method_43470(
                    "§c[Blockgame+] Can't reach this shopkeeper - try right-clicking them directly."), false);
            return;
        }
        class_634 conn = mc.method_1562();
        boolean sneaking = mc.field_1724.method_5715();
        class_1268 hand = class_1268.field_5808;
        // The interact-at packet goes before the interact packet. It aims at half the entity's
        // height, so a height of 1.8 gives an offset of (0, 0.9, 0). The player's current sneak
        // state is sent with both.
        conn.method_52787(class_2824.method_34208(npc, sneaking, hand,
                new class_243(0, npc.method_17682() / 2.0, 0)));
        conn.method_52787(class_2824.method_34207(npc, sneaking, hand));
    }

    /** The puppet for a conversation: live entity model, else a player-skin model. */
    public static Puppet makePuppet(Conversation c) {
        // An entity NPC whose entity is gone, or returns true from method_31481, falls back to a
        // skin puppet.
        if (c.entityNpc && c.liveEntity != null && !c.liveEntity.method_31481()) {
            return new EntityPuppet(c.liveEntity);
        }
        boolean slim = c.skin != null && c.skin.slim;
        boolean hasFile = c.skin != null && c.skin.file != null && !c.skin.file.isBlank();
        // Player NPC with no authored skin: use its live skin texture,
        // falling back to the configured skin.
        if (!hasFile && c.liveEntity instanceof class_742 acp) {
            return new DialoguePuppet3D(() -> {
                try {
                    class_2960 live = acp.method_52814().comp_1626();
                    if (live != null) return live;
                } catch (Throwable ignored) {}
                return DialogueSkins.resolve(c.skin);
            }, slim);
        }
        return new DialoguePuppet3D(() -> DialogueSkins.resolve(c.skin), slim);
    }

    /**
     * A null ref counts as empty, as does one whose file, url and user are all null or blank.
     */
    private static boolean skinEmpty(Conversation.SkinRef s) {
        return s == null || ((s.file == null || s.file.isBlank())
                && (s.url == null || s.url.isBlank())
                && (s.user == null || s.user.isBlank()));
    }

    /** Open a conversation directly (used by interactions + demos). */
    public static void open(Conversation convo) {
        // Nothing is queued or marked seen when there is no start node.
        if (convo == null || convo.startNode() == null) {
            class_310 mc = class_310.method_1551();
            if (mc.field_1724 != null) mc.field_1724.method_7353(
                    class_2561.method_43470("§c[Blockgame+] That conversation is empty."), false);
            return;
        }
        // The seen flag is read before it is marked. The first open uses start, and later opens
        // use repeatStart when it is non-blank.
        boolean seen = DialogueSeen.has(convo.id);
        String startNode = (seen && convo.repeatStart != null && !convo.repeatStart.isBlank())
                ? convo.repeatStart : convo.start;
        DialogueSeen.mark(convo.id);
        // Deferred until no screen is open; see pollOpen.
        pending = () -> new DialogueScreen(convo, makePuppet(convo), startNode);
        pendingSince = System.currentTimeMillis();
    }

    /**
     * Open the editor for a captured NPC. If a saved conversation matches the
     * capture (by name or skin hash), pre-fill it; otherwise create a fresh one
     * bound to this capture.
     */
    public static void openEditor(NpcInspector.Capture cap) {
        Conversation convo = null;
        if (cap != null) {
            // A capture with no entity type is treated as a player.
            boolean isPlayer = cap.entityType() == null;
            convo = ConversationRegistry.forCapture(cap.name(), cap.skinHash(), isPlayer);
        }
        if (convo == null) convo = newConversation(cap);
        if (cap != null && cap.entity() != null) {
            // A live entity was found - render its model.
            convo.entityNpc = true;
            convo.liveEntity = cap.entity();
            // An entity type already on the conversation is kept and only filled in when missing.
            if (convo.entityType == null) convo.entityType = cap.entityType();
        }
        final Conversation c = convo;
        pending = () -> new DialogueEditScreen(c);
        pendingSince = System.currentTimeMillis();
    }

    /** Fresh conversation seeded from a capture so saving keeps bindings. */
    private static Conversation newConversation(NpcInspector.Capture cap) {
        Conversation c = new Conversation();
        c.skin = new Conversation.SkinRef();
        c.trigger = new Conversation.Trigger();
        if (cap != null) {
            String name = strip(cap.name());
            c.speaker = name;
            c.trigger.name = name;
            c.trigger.skinHash = cap.skinHash();
            c.skin.url = cap.skinUrl();
            c.skin.slim = cap.slim();
            // The id comes from the stripped name, which is "" when the capture has no name.
            c.id = ConversationRegistry.uniqueId(name);
            // An entity NPC rather than a player: keep its type and live entity.
            if (cap.entityType() != null) {
                c.entityNpc = true;
                c.entityType = cap.entityType();
                c.liveEntity = cap.entity();
            }
        }
        // A single empty start node to edit.
        DialogueNode n = new DialogueNode();
        n.id = "start";
        n.lines.add(new DialogueLine("", cody.bgplus.client.dialogue.Emotion.NEUTRAL));
        c.nodes.add(n);
        // This must match n.id above so the conversation has a start node.
        c.start = "start";
        return c;
    }

    private static String strip(String s) {
        // Removes each § together with the character after it, then trims. For example, "§6Bob "
        // becomes "Bob".
        return s == null ? "" : s.replaceAll("§.", "").trim();
    }

    /** Open the debug screen with the local player's skin, or the demo's skin when there is no player. */
    public static void openDebug() {
        // The player is looked up when the screen opens, not when it is queued.
        pending = () -> {
            class_310 mc = class_310.method_1551();
            if (mc.field_1724 != null) {
                class_8685 ps = mc.field_1724.method_52814();
                boolean slim = ps.comp_1629() == class_8685.class_7920.field_41122;
                return new DialogueDebugScreen(new DialoguePuppet3D(ps.comp_1626(), slim),
                        mc.field_1724.method_7334().getName());
            }
            Conversation convo = demoMayor();
            class_2960 skin =
                    cody.bgplus.client.dialogue.DialogueSkins.resolve(convo.skin);
            return new DialogueDebugScreen(new DialoguePuppet3D(skin, convo.skin != null && convo.skin.slim),
                    convo.speaker);
        };
        pendingSince = System.currentTimeMillis();
    }

    /** Opens the pending screen once no other screen is open. */
    public static void pollOpen() {
        // The volatile field is read once into a local, so the null check and get() act on the
        // same supplier even if another request replaces it meanwhile.
        Supplier<class_437> p = pending;
        if (p == null) return;
        class_310 mc = class_310.method_1551();
        // Without a player, the request is dropped instead of waiting.
        if (mc.field_1724 == null) { pending = null; return; }
        if (mc.field_1755 != null) {
            // Drop the pending open if another screen stays open too long.
            if (System.currentTimeMillis() - pendingSince > 400) pending = null;
            return;
        }
        // Cleared before running the supplier, so a request queued while the supplier runs is kept
        // for the next poll.
        pending = null;
        // The supplier may yield no screen; skip opening then.
        var s = p.get();
        if (s != null) mc.method_1507(s);
    }

    /** Deferred screen-open supplier + when it was queued. */
    private static volatile Supplier<class_437> pending;
    private static volatile long pendingSince;

    /** Showcase data - the Mayor McCheese dialogue. */
    public static Conversation demoMayor() {
        Conversation c = new Conversation();
        c.id = "mayor_mccheese";
        c.speaker = "Mayor McCheese";

        Conversation.SkinRef skin = new Conversation.SkinRef();
        skin.file = "mayor_mccheese.png";
        skin.slim = false;
        c.skin = skin;

        Conversation.Trigger t = new Conversation.Trigger();
        t.skinHash = "5ec6712d0b55f1403931f4587601ba870be9647c51b2257124792323482dba15";
        t.name = "Mayor McCheese";
        c.trigger = t;

        DialogueNode n = new DialogueNode();
        n.id = "start";
        n.lines.add(new DialogueLine("Quests are available from many profession trainers around town.", Emotion.HAPPY));
        n.lines.add(new DialogueLine("Make sure to bring your [Origin Daily Quest Token] to them and select the quest you want!", Emotion.NEUTRAL));
        n.lines.add(new DialogueLine("Also, you just got burgered.", Emotion.SURPRISED));
        n.next = "menu";
        c.nodes.add(n);

        DialogueNode menu = new DialogueNode();
        menu.id = "menu";
        menu.lines.add(new DialogueLine("Anything else I can do for you, friend?", Emotion.NEUTRAL));
        menu.choices.add(choice("So, where do I find quests?", "quests", null));
        menu.choices.add(choice("Just saying hello!", "hello", null));
        // This choice has no target node. It only carries the "end" action, which is the one way
        // out of the menu loop.
        menu.choices.add(choice("Goodbye, Mayor.", null, "end"));
        c.nodes.add(menu);

        DialogueNode quests = new DialogueNode();
        quests.id = "quests";
        quests.lines.add(new DialogueLine("Every profession trainer posts their own! Bring a [Origin Daily Quest Token] and pick the one you like.", Emotion.HAPPY));
        quests.next = "menu";
        c.nodes.add(quests);

        DialogueNode hello = new DialogueNode();
        hello.id = "hello";
        hello.lines.add(new DialogueLine("Well hello to you too! ...And you just got burgered again.", Emotion.SURPRISED));
        hello.next = "menu";
        c.nodes.add(hello);

        c.start = "start";
        return c;
    }

    private static DialogueNode.Choice choice(String label, String to, String action) {
        DialogueNode.Choice ch = new DialogueNode.Choice();
        ch.label = label; ch.to = to; ch.action = action;
        return ch;
    }
}
