/*
 * Drives the host with console scripts and checks the transcript that run collects as UTF-8 text.
 * One test checks that a user's WAV alert holds an OpenAL source; the other checks command parsing
 * and the Mod Menu settings screen. Config fields are reached reflectively through the ModConfig
 * loaded by Host.boot's class loader, not the test's own ModConfig class. The changed sound source
 * is put back in a finally block.
 */
package cody.bgplus.client;

import static org.junit.jupiter.api.Assertions.*;

import cody.bgplus.TestEnv;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;

import standin.host.Host;

/** Jobs that need the host itself: its OpenAL context, its command tree and Mod Menu's entrypoint. */
class HostSoundAndMenusTest {
    private static String run(String script) throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // The stream flushes on every write, and the buffer is read only after Host.run returns,
        // so the string holds the whole transcript.
        Host.run(new BufferedReader(new StringReader(script)), new PrintStream(buf, true, StandardCharsets.UTF_8));
        return buf.toString(StandardCharsets.UTF_8);
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void aUsersWavPlaysInTheOpenAlSourcePoolTheAudioProbeCounts() throws Exception {
        Path dir = TestEnv.init().resolve("bgplus/sounds/hunger-pings");
        Files.createDirectories(dir);
        AudioFormat mono = new AudioFormat(8000f, 16, 1, true, false);
        // Three seconds of 16-bit mono silence at 8000 Hz: 8000 * 2 bytes * 3 = 48000 bytes, or
        // 24000 frames. Silence is enough because only the source the sound holds is counted.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[8000 * 2 * 3]), mono, 8000 * 3),
                AudioFileFormat.Type.WAVE, dir.resolve("tone.wav").toFile());
        // A quit-only run brings the game up so Host.boot can hand back the loader whose ModConfig
        // is changed next.
        run("quit\n");
        Class<?> type = Class.forName("cody.bgplus.client.config.ModConfig", true, Host.boot());
        Object cfg = type.getMethod("get").invoke(null);
        Class<Enum> source = (Class<Enum>) type.getField("soundSource").getType();
        Object before = type.getField("soundSource").get(cfg);
        type.getField("soundSource").set(cfg, Enum.valueOf(source, "CUSTOM"));
        // The sound is named without its .wav extension; the file written above is tone.wav.
        type.getField("customSoundFile").set(cfg, "tone");
        String out;
        try {
            // The audio probe runs twice: once idle, and once right after the action-bar line that
            // the assertions treat as triggering the thirst alert.
            out = run(String.join("\n", "leave", "join mc.blockgame.info", "say /bgplus audio",
                    "actionbar \uD83E\uDDEA 3/20", "say /bgplus audio", "quit", ""));
        } finally {
            type.getField("soundSource").set(cfg, before);
        }
        assertTrue(out.contains("[host] sound: OpenAL"), "the host opens a sound device (ALSOFT_DRIVERS=null):\n" + out);
        // Each match captures the free-source count from a probe line that also reports no AL
        // error. The first find is the idle count and the second is taken while the alert plays,
        // so an idle 30 must become 29.
        Matcher free = Pattern.compile("free\u00a77: \u00a7f(\\d+).*AL error\u00a77: \u00a7aNONE").matcher(out);
        assertTrue(free.find(), "/bgplus audio probes the source pool:\n" + out);
        int idle = Integer.parseInt(free.group(1));
        assertTrue(free.find(), out);
        assertEquals(idle - 1, Integer.parseInt(free.group(1)), "the thirst alert's tone.wav holds a source while it plays:\n" + out);
    }

    @Test
    void aLiteralTakesItsOwnBranchAndModMenuOpensTheSettings() throws Exception {
        TestEnv.init();
        String out = run(String.join("\n", "join mc.blockgame.info", "say /bgplus broadcast delete 0",
                "modmenu", "screen", "close", "quit", ""));
        // An id of 0 must not parse as a bulletin id, so the command never reaches the admin check
        // and is reported as unknown instead.
        assertFalse(out.contains("Only admins can post bulletins"), "\"delete 0\" is no bulletin:\n" + out);
        assertTrue(out.contains("[chat] Unknown or incomplete command: bgplus broadcast delete 0"), "0 fails the id's bound:\n" + out);
        // Only output after the modmenu verb is searched, so buttons printed earlier in the run
        // can't satisfy the checks.
        String menu = out.substring(out.indexOf("> modmenu"));
        assertTrue(menu.contains("[screen] ConfigScreen"), "Configure opens the settings:\n" + menu);
        assertTrue(menu.contains("[button] Community: Connect"), "with the mod's own buttons:\n" + menu);
    }
}
