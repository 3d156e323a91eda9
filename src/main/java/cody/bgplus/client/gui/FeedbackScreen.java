/*
 * Collects a feedback kind and a message, then submits them with the configured community
 * endpoint, token and username. Submission is asynchronous: send shows a pending status, and the
 * reply callback moves to the client thread before it writes the status or clears the field.
 * Closing returns to the screen this one was opened from.
 */
package cody.bgplus.client.gui;

import cody.bgplus.client.community.CommunityClient;
import cody.bgplus.client.config.ModConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

/**
 * The in-game feedback form of a connected player: a suggestion or a bug report, sent to the
 * community server. The result shows under the form.
 */
@Environment(EnvType.CLIENT)
public class FeedbackScreen extends class_437 {
    /**
     * The chosen label is sent to the server as the kind of feedback.
     */
    private static final String[] KINDS = {"Suggestion", "Bug report"};

    private final class_437 parent;
    private class_342 message;
    private int kind = 0;
    private String status = "";

    public FeedbackScreen(class_437 parent) {
        super(class_2561.method_43470("Feedback"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        int x = this.field_22789 / 2 - 150;
        int y = this.field_22790 / 2 - 40;
        // The kind button relabels itself instead of rebuilding the screen.
        method_37063(new FlatButton(x, y, 120, 18, class_2561.method_43470("Type: " + KINDS[kind]), b -> {
            kind = (kind + 1) % KINDS.length;
            b.method_25355(class_2561.method_43470("Type: " + KINDS[kind]));
        }));
        // The field is recreated on every init, so the text typed so far is copied into the new
        // one.
        String typed = message == null ? "" : message.method_1882();
        message = new class_342(this.field_22793, x, y + 24, 300, 18, class_2561.method_43470("Message"));
        message.method_1880(500);
        message.method_1852(typed);
        // Focusing the new field lets typing start without a click.
        message.method_25365(true);
        method_37063(message);
        method_37063(new FlatButton(x, y + 48, 80, 18, class_2561.method_43470("Send"), b -> send()));
        method_37063(new FlatButton(x + 86, y + 48, 80, 18, class_2561.method_43470("Close"), b -> method_25419()));
    }

    private void send() {
        String text = message.method_1882().trim();
        // Blank or whitespace-only messages are refused here, and nothing is sent.
        if (text.isEmpty()) {
            status = "§cWrite something first.";
            return;
        }
        ModConfig cfg = ModConfig.get();
        status = "§7Sending…";
        // Captured before the request, so the thank-you names the kind that was sent even if the
        // button is toggled while waiting.
        String sentKind = KINDS[kind];
        CommunityClient.submitFeedback(cfg.communityEndpointUrl, cfg.communityToken, cfg.communityUsername, KINDS[kind], text,
                r -> class_310.method_1551().execute(() -> {
                    if (r.ok()) {
                        status = "§aThanks - your " + sentKind.toLowerCase() + " was sent.";
                        // Only a success clears the message. After a failure the text stays for
                        // another try.
                        message.method_1852("");
                    } else {
                        status = "§c" + (r.message().isEmpty() ? "Could not reach the community server." : r.message());
                    }
                }));
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        // The heading and status are drawn after the base render, so they appear over the widgets.
        super.method_25394(g, mouseX, mouseY, delta);
        g.method_25300(this.field_22793, "§fSend a suggestion or bug report", this.field_22789 / 2, this.field_22790 / 2 - 60, 0xFFFFFFFF);
        if (!status.isEmpty()) g.method_25300(this.field_22793, status, this.field_22789 / 2, this.field_22790 / 2 + 34, 0xFFFFFFFF);
    }

    @Override
    public void method_25419() {
        // Returns to the parent screen rather than leaving the screen empty.
        this.field_22787.method_1507(parent);
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
