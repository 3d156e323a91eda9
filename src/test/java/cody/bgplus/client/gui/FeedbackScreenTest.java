/*
 * Sends feedback through FeedbackScreen to a local community server from StandInServers, after
 * registering an account to obtain a token. shown runs queued tasks and redraws the screen until
 * its last drawn line is no longer a Sending status, which is how the test waits for the reply.
 * The three sends cover an empty report, a typed bug report, and a report sent with a rejected
 * token.
 */
package cody.bgplus.client.gui;

import static org.junit.jupiter.api.Assertions.*;

import cody.bgplus.TestEnv;
import cody.bgplus.client.community.CommunityClient;
import cody.bgplus.client.config.ModConfig;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;

import org.junit.jupiter.api.Test;

import standin.servers.StandInServers;

class FeedbackScreenTest {
    /**
     * Polls up to 50 times, 50 ms apart (about 2.5 seconds), and returns the last line drawn;
     * runTasks first lets replies queued on mc take effect.
     */
    private static String shown(class_310 mc) throws Exception {
        for (int i = 0; i < 50; i++) {
            mc.runTasks();
            class_332 g = new class_332(427, 240);
            mc.field_1755.method_25394(g, 0, 0, 0f);
            String last = g.drawnText.get(g.drawnText.size() - 1);
            if (!last.contains("Sending")) return last;
            Thread.sleep(50);
        }
        fail("no answer");
        return null;
    }

    private static void click(class_310 mc, String label) {
        for (class_339 w : mc.field_1755.buttons()) {
            if (w.method_25369().getString().startsWith(label)) {
                // Clicks one pixel inside the widget's top-left corner, so the click goes through
                // the screen's mouse handling instead of calling the button directly.
                mc.field_1755.method_25402(w.method_46426() + 1, w.method_46427() + 1, 0);
                return;
            }
        }
        fail("no " + label);
    }

    @Test
    void aBugReportIsSentAndAnEmptyOneIsRefused() throws Exception {
        TestEnv.init();
        ModConfig cfg = ModConfig.get();
        // Saved so that finally can restore them after the test points them at the local server.
        String url = cfg.communityEndpointUrl, token = cfg.communityToken;
        class_310 mc = class_310.method_1551();
        try (StandInServers servers = new StandInServers(0, 0)) {
            CompletableFuture<CommunityClient.RegisterResult> reg = new CompletableFuture<>();
            CommunityClient.register(servers.communityUrl(), "Ann", reg::complete);
            cfg.communityEndpointUrl = servers.communityUrl();
            cfg.communityToken = reg.get(5, TimeUnit.SECONDS).token();

            mc.method_1507(new FeedbackScreen(null));
            click(mc, "Send");
            assertEquals("§cWrite something first.", shown(mc));

            // Type: is clicked before typing, and the confirmation that follows names a bug
            // report.
            click(mc, "Type: ");
            for (char c : "Boss bar flickers".toCharArray()) mc.field_1755.method_25400(c, 0);
            click(mc, "Send");
            assertEquals("§aThanks - your bug report was sent.", shown(mc));

            // The extra text is typed into the still-open screen and sent with a token the server
            // rejects, and the server's message is shown in red.
            cfg.communityToken = "not-a-token";
            for (char c : "again".toCharArray()) mc.field_1755.method_25400(c, 0);
            click(mc, "Send");
            assertTrue(shown(mc).startsWith("§cInvalid or expired token"), "the server's refusal is shown");
        } finally {
            cfg.communityEndpointUrl = url;
            cfg.communityToken = token;
            mc.method_1507(null);
        }
    }
}
