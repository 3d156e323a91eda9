/*
 * Tests ClaudeClient's conversation handling against the chat endpoint served by StandInServers.
 * Replies echo the prompt with a turn number and the system text. History grows until reset, and a
 * missing key, a missing URL or an error status returns a message without keeping the turn. Each
 * test gets fresh servers and a cleared conversation, and the configured key and URL are put back
 * afterwards.
 */
package cody.bgplus.client.dev;

import static org.junit.jupiter.api.Assertions.*;

import cody.bgplus.TestEnv;
import cody.bgplus.client.config.ModConfig;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.servers.StandInServers;

/** The Claude chat against the stand-in Messages API. */
class ClaudeClientTest {
    private StandInServers servers;
    /**
     * Configured API key and URL, saved in start and restored in stop.
     */
    private String key, url;

    @BeforeAll
    static void env() { TestEnv.init(); }

    @BeforeEach
    void start() throws Exception {
        servers = new StandInServers(0, 0);
        ModConfig c = ModConfig.get();
        key = c.devClaudeApiKey; url = c.devClaudeApiUrl;
        c.devClaudeApiKey = "test-key";
        c.devClaudeApiUrl = servers.claudeUrl();
        // System text and history live in ClaudeClient's static state, so both are cleared before
        // each test to stop one test's turns from leaking into the next.
        ClaudeClient.setSystem("");
        ClaudeClient.reset();
    }

    @AfterEach
    void stop() {
        ModConfig c = ModConfig.get();
        c.devClaudeApiKey = key; c.devClaudeApiUrl = url;
        servers.close();
    }

    /**
     * Turns the callback API into a blocking call. The reply passed to the callback completes the
     * future, and get waits at most five seconds, throwing TimeoutException if no reply comes.
     */
    private static String ask(String prompt) throws Exception {
        CompletableFuture<String> f = new CompletableFuture<>();
        ClaudeClient.ask(prompt, f::complete);
        return f.get(5, TimeUnit.SECONDS);
    }

    @Test
    void aQuestionIsAnsweredAndTheConversationCarriesOnUntilReset() throws Exception {
        assertEquals("You said: hello (turn 1)", ask("hello"));
        ClaudeClient.setSystem("Be brief.");
        // A system text set after turn 1 still shows in turn 2, and the next assert shows that
        // reset keeps it while clearing the turns.
        assertEquals("You said: again (turn 2)\nSystem: Be brief.", ask("again"));
        ClaudeClient.reset();
        assertEquals("You said: fresh (turn 1)\nSystem: Be brief.", ask("fresh"));
    }

    @Test
    void withoutAKeyOrUrlNothingIsSentAndARejectedTurnIsForgotten() throws Exception {
        ModConfig c = ModConfig.get();
        c.devClaudeApiKey = "";
        assertTrue(ask("hi").startsWith("No API key set"));
        c.devClaudeApiKey = "test-key";
        c.devClaudeApiUrl = "";
        assertTrue(ask("hi").startsWith("No Claude API URL set"));
        c.devClaudeApiUrl = servers.claudeUrl().replace("/v1/messages", "/v1/nothing");
        // A path the server does not serve comes back as an error text carrying status 403, not as
        // an exception.
        assertTrue(ask("lost").startsWith("Claude error 403"), "the stand-in map server refuses it");
        c.devClaudeApiUrl = servers.claudeUrl();
        // Turn 1 here shows that neither the unsent prompts nor the refused one were added to the
        // conversation.
        assertEquals("You said: hi (turn 1)", ask("hi"), "the failed turn is not in the conversation");
    }
}
