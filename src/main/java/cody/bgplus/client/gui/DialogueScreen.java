package cody.bgplus.client.gui;

import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.dialogue.Conversation;
import cody.bgplus.client.dialogue.DialogueLine;
import cody.bgplus.client.dialogue.DialogueManager;
import cody.bgplus.client.dialogue.DialogueNode;
import cody.bgplus.client.dialogue.Emotion;
import cody.bgplus.client.dialogue.Puppet;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

/**
 * Plays a conversation: the speaker's portrait, the current line typed on at
 * {@code dialogueTypeSpeed} characters a second, and "Next" (finish the line, then the next line).
 * After a node's last line its choices are offered; without choices it goes on to its
 * {@code next} node, or the conversation ends. A choice jumps to its {@code to} node, or runs its
 * action: "end" leaves, "shop" opens the NPC's server shop.
 */
@Environment(EnvType.CLIENT)
public class DialogueScreen extends class_437 {
    private final Conversation convo;
    private final Puppet puppet;
    private DialogueNode node;
    private int lineIdx;
    private long lineStartMs;
    private boolean lineDone;
    private final long openedMs = System.currentTimeMillis();

    public DialogueScreen(Conversation convo, Puppet puppet, String startNodeId) {
        super(class_2561.method_43470(convo.speaker == null ? "" : convo.speaker));
        this.convo = convo;
        this.puppet = puppet;
        this.node = convo.node(startNodeId);
        if (node == null) node = convo.startNode();
        this.lineStartMs = System.currentTimeMillis();
    }

    private DialogueLine line() {
        return node == null || lineIdx >= node.lines.size() ? null : node.lines.get(lineIdx);
    }

    private boolean atChoices() {
        return node != null && lineIdx >= node.lines.size() - 1 && lineDone && !node.choices.isEmpty();
    }

    /** Characters of the current line shown so far. */
    private int shown() {
        DialogueLine l = line();
        if (l == null || l.text == null) return 0;
        if (lineDone) return l.text.length();
        int speed = Math.max(1, ModConfig.get().dialogueTypeSpeed);
        int n = (int) ((System.currentTimeMillis() - lineStartMs) * speed / 1000L);
        if (n >= l.text.length()) { lineDone = true; return l.text.length(); }
        return n;
    }

    @Override
    protected void method_25426() {
        int w = field_22789, h = field_22790;
        if (atChoices()) {
            int y = h - 22 - node.choices.size() * 22;
            for (DialogueNode.Choice c : node.choices) {
                method_37063(class_4185.method_46430(class_2561.method_43470(c.label == null ? "..." : c.label), b -> choose(c))
                        .method_46434(w / 2 - 120, y, 240, 20).method_46431());
                y += 22;
            }
        } else {
            method_37063(class_4185.method_46430(class_2561.method_43470("Next ▸"), b -> advance())
                    .method_46434(w - 80, h - 28, 70, 20).method_46431());
        }
    }

    /** Finish the line being typed, else move to the next line, node or the end. */
    private void advance() {
        if (node == null) { method_25419(); return; }
        if (!lineDone && shown() < textLength()) { lineDone = true; rebuild(); return; }
        if (lineIdx < node.lines.size() - 1) { lineIdx++; startLine(); return; }
        if (!node.choices.isEmpty()) { lineDone = true; rebuild(); return; }
        go(node.next);
    }

    private int textLength() {
        DialogueLine l = line();
        return l == null || l.text == null ? 0 : l.text.length();
    }

    private void choose(DialogueNode.Choice c) {
        String action = c.action == null ? "" : c.action.trim();
        if (action.equalsIgnoreCase("end")) { method_25419(); return; }
        if (action.equalsIgnoreCase("shop")) { method_25419(); DialogueManager.openServerShop(convo); return; }
        go(c.to);
    }

    /** Go to a node; a missing or unknown node ends the conversation. */
    private void go(String to) {
        DialogueNode n = convo.node(to);
        if (n == null) { method_25419(); return; }
        node = n;
        lineIdx = 0;
        startLine();
    }

    private void startLine() {
        lineStartMs = System.currentTimeMillis();
        lineDone = textLength() == 0;
        rebuild();
    }

    private void rebuild() { method_37067(); method_25426(); }

    @Override
    public void method_25393() {
        // The line finishing on its own brings up the choices.
        boolean before = atChoices();
        shown();
        if (atChoices() != before) rebuild();
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Space or Enter: same as Next (not while choices are offered).
        if ((keyCode == GLFW.GLFW_KEY_SPACE || keyCode == GLFW.GLFW_KEY_ENTER) && !atChoices()) { advance(); return true; }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public void method_25394(class_332 g, int mx, int my, float delta) {
        int w = field_22789, h = field_22790;
        DialogueLine l = line();
        String emotion = (l == null || l.emotion == null ? Emotion.NEUTRAL : l.emotion).name();
        boolean talking = l != null && shown() < textLength();
        puppet.render(g, w / 4, h - 70, Math.max(30f, h / 5f), emotion,
                System.currentTimeMillis() - openedMs, talking);
        int boxY = h - 64;
        g.method_25294(10, boxY, w - 10, h - 6, 0xC0101018);
        g.method_51433(field_22793, "§6" + (convo.speaker == null ? "" : convo.speaker), 18, boxY + 6, 0xFFFFFFFF, true);
        if (l != null && l.text != null) {
            g.method_51433(field_22793, l.text.substring(0, Math.min(shown(), l.text.length())), 18, boxY + 20, 0xFFFFFFFF, false);
        }
        super.method_25394(g, mx, my, delta);
    }

    /** Doesn't pause the game. */
    @Override
    public boolean method_25421() { return false; }
}
