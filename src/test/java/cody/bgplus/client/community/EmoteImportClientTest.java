package cody.bgplus.client.community;

import static org.junit.jupiter.api.Assertions.*;

import cody.bgplus.TestEnv;
import cody.bgplus.client.dialogue.DialoguePose;
import cody.bgplus.client.emote.EmoteLibrary;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.servers.StandInServers;

/** Importing an Emotecraft emote through the map server's converter. */
class EmoteImportClientTest {
    private StandInServers servers;
    private String token;

    @BeforeEach
    void setUp() throws Exception {
        TestEnv.init();
        servers = new StandInServers(0, 0);
        CompletableFuture<CommunityClient.RegisterResult> f = new CompletableFuture<>();
        CommunityClient.register(servers.communityUrl(), "Importer", f::complete);
        token = f.get(5, TimeUnit.SECONDS).token();
    }

    @AfterEach
    void tearDown() { servers.close(); }

    private EmoteImportClient.Result importFile(String tok, String json) throws Exception {
        CompletableFuture<EmoteImportClient.Result> f = new CompletableFuture<>();
        EmoteImportClient.importAsync(servers.mapUrl(), tok, json.getBytes(StandardCharsets.UTF_8), "Dab Move", "", f::complete);
        return f.get(10, TimeUnit.SECONDS);
    }

    @Test
    void anEmotecraftFileBecomesAPlayableEmote() throws Exception {
        EmoteImportClient.Result r = importFile(token, "{\"name\":\"Dab\",\"emote\":{\"endTick\":20,\"isLoop\":\"true\",\"moves\":["
                + "{\"tick\":0,\"rightArm\":{\"pitch\":0}},{\"tick\":10,\"rightArm\":{\"pitch\":-2.0,\"bend\":1.0}}]}}");
        assertTrue(r.ok(), r.error());
        assertEquals("dab_move", r.emote().id);
        assertEquals(1f, r.emote().clip.duration, 1e-6f);
        DialoguePose mid = r.emote().clip.sample(0.5f);
        assertEquals(-2f, mid.joint("rightArm")[0], 1e-5f);
        assertEquals(1f, mid.joint("rightForearm")[0], 1e-5f);
        EmoteLibrary.save(r.emote());
        assertNotNull(EmoteLibrary.get("dab_move"));
    }

    @Test
    void aRefusedTokenOrAFileWithoutMovesFails() throws Exception {
        assertEquals("rejected (token not accepted)", importFile("nope", "{\"emote\":{\"moves\":[]}}").error());
        assertFalse(importFile(token, "{\"name\":\"x\"}").ok());
    }
}
