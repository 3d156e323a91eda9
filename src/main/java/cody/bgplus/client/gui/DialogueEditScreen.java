/*
 * Edits a Conversation in place. The constructor makes sure there is at least one node, and node()
 * and line() clamp the selection and create a blank line when needed. Each button runs its action
 * and then rebuilds every widget, so the fields show the newly selected node and line. Text fields
 * write straight into the conversation through their change listeners. Save hands the edited
 * object to ConversationRegistry, and Preview closes this screen and plays it.
 */
package cody.bgplus.client.gui;

import cody.bgplus.client.dialogue.Conversation;
import cody.bgplus.client.dialogue.ConversationRegistry;
import cody.bgplus.client.dialogue.DialogueLine;
import cody.bgplus.client.dialogue.DialogueManager;
import cody.bgplus.client.dialogue.DialogueNode;
import cody.bgplus.client.dialogue.Emotion;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Edits an NPC conversation: the speaker, each node's lines (text and emotion) and where the node
 * goes next; "Save" stores it (it then opens when that NPC is used) and "Preview" plays it.
 */
@Environment(EnvType.CLIENT)
public class DialogueEditScreen extends class_437 {
    /**
     * The object every field and button changes directly.
     */
    private final Conversation convo;
    /**
     * Indices of the selected node and line. Buttons may push them out of range, and node() and
     * line() clamp them back on their next use.
     */
    private int nodeIdx;
    private int lineIdx;
    private String status = "";

    public DialogueEditScreen(Conversation convo) {
        super(class_2561.method_43470("Dialogue Editor"));
        this.convo = convo;
        // An empty conversation gets a node "start", which is also made its start, so node() has a
        // node to return.
        if (convo.nodes.isEmpty()) {
            DialogueNode n = new DialogueNode();
            n.id = "start";
            convo.nodes.add(n);
            convo.start = "start";
        }
    }

    private DialogueNode node() {
        // Clamps the index into 0..size-1 and stores it back, so "‹ Node" at the first node or
        // "Node ›" at the last stays put. For example, with 3 nodes a nodeIdx of 3 becomes 2.
        nodeIdx = Math.max(0, Math.min(convo.nodes.size() - 1, nodeIdx));
        return convo.nodes.get(nodeIdx);
    }

    private DialogueLine line() {
        DialogueNode n = node();
        // A node with no lines gets one blank NEUTRAL line, so the text field and the emotion
        // button have a line to bind to. Simply viewing such a node therefore adds a line to it.
        if (n.lines.isEmpty()) n.lines.add(new DialogueLine("", Emotion.NEUTRAL));
        lineIdx = Math.max(0, Math.min(n.lines.size() - 1, lineIdx));
        return n.lines.get(lineIdx);
    }

    @Override
    protected void method_25426() {
        int x = 20, w = Math.min(300, field_22789 - 40), y = 30;
        class_342 speaker = new class_342(field_22793, x, y, w, 16, class_2561.method_43470("speaker"));
        speaker.method_1852(convo.speaker == null ? "" : convo.speaker);
        speaker.method_1863(s -> convo.speaker = s);
        method_37063(speaker);
        y += 24;
        button("‹ Node", x, y, 60, () -> { nodeIdx--; lineIdx = 0; });
        button("Node ›", x + 64, y, 60, () -> { nodeIdx++; lineIdx = 0; });
        // The new node is named by count, so the fourth node is "node4". The current node's next
        // is pointed at it before it is appended and selected.
        button("+ Node", x + 128, y, 60, () -> {
            DialogueNode n = new DialogueNode();
            n.id = "node" + (convo.nodes.size() + 1);
            node().next = n.id;
            convo.nodes.add(n);
            nodeIdx = convo.nodes.size() - 1;
            lineIdx = 0;
        });
        y += 24;
        class_342 text = new class_342(field_22793, x, y, w, 16, class_2561.method_43470("line"));
        text.method_1880(256);
        text.method_1852(line().text == null ? "" : line().text);
        // The listener calls line() on every keystroke, so it writes to whichever line is
        // selected.
        text.method_1863(s -> line().text = s);
        method_37063(text);
        y += 22;
        button("‹ Line", x, y, 60, () -> lineIdx--);
        button("Line ›", x + 64, y, 60, () -> lineIdx++);
        // The new line copies the current line's emotion and becomes the selected line.
        button("+ Line", x + 128, y, 60, () -> { node().lines.add(new DialogueLine("", line().emotion)); lineIdx = node().lines.size() - 1; });
        button("Emotion: " + (line().emotion == null ? Emotion.NEUTRAL : line().emotion).name(), x + 192, y, 108, () -> {
            Emotion[] v = Emotion.values();
            Emotion cur = line().emotion == null ? Emotion.NEUTRAL : line().emotion;
            // Steps through Emotion in declaration order and wraps from the last back to the
            // first. A null emotion counts as NEUTRAL.
            line().emotion = v[(cur.ordinal() + 1) % v.length];
        });
        y += 30;
        button("§aSave", x, y, 60, () -> {
            // One started with no NPC in view has no id yet: it takes one from its speaker.
            if (convo.id == null || convo.id.isBlank()) convo.id = ConversationRegistry.uniqueId(convo.speaker);
            // The status reports the registry's boolean result. The id chosen above stays set even
            // when saving fails.
            status = ConversationRegistry.save(convo) ? "§aSaved '" + convo.id + "'." : "§cCould not save.";
        });
        // This screen closes before the conversation opens. Preview does not save first.
        button("Preview", x + 64, y, 60, () -> { method_25419(); DialogueManager.open(convo); });
    }

    private void button(String label, int x, int y, int w, Runnable r) {
        // Every button rebuilds the screen after its action, so labels such as the emotion name
        // and the field contents follow the new selection.
        method_37063(class_4185.method_46430(class_2561.method_43470(label), b -> { r.run(); rebuild(); })
                .method_46434(x, y, w, 18).method_46431());
    }

    /**
     * Drops all widgets and runs init again. The selection survives because it lives in fields.
     */
    private void rebuild() { method_37067(); method_25426(); }

    @Override
    public void method_25394(class_332 g, int mx, int my, float delta) {
        g.method_51433(field_22793, "§6Dialogue Editor §7- " + (convo.id == null ? "" : convo.id)
                + " §8| node §f" + node().id + " §8(" + (nodeIdx + 1) + "/" + convo.nodes.size() + ") line "
                + (lineIdx + 1) + "/" + Math.max(1, node().lines.size()), 20, 12, 0xFFFFFFFF, true);
        if (!status.isEmpty()) g.method_51433(field_22793, status, 20, field_22790 - 14, 0xFFFFFFFF, true);
        super.method_25394(g, mx, my, delta);
    }

    /** Doesn't pause the game. */
    @Override
    public boolean method_25421() { return false; }
}
