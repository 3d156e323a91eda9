/*
 * Boots the host with a quit-only script, then calls BossBarProbe.run reflectively inside the
 * class loader Host.boot returns and checks the frames it gives back. The first frame must name
 * the boss, show its respawn countdown and carry the dungeon run. The first line of the third
 * frame must parse as a split time above zero.
 */
package cody.bgplus.client;

import static org.junit.jupiter.api.Assertions.*;

import cody.bgplus.TestEnv;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.host.Host;

/** Boss bars are read through the mixin accessor, so these jobs run in the host, with mixins applied. */
class HostBossBarTest {
    @Test
    @SuppressWarnings("unchecked")
    void aBossBarStartsTheRespawnTimerAndSplitsTheDungeonRun() throws Exception {
        TestEnv.init();
        Host.run(new java.io.BufferedReader(new java.io.StringReader("quit\n")), new java.io.PrintStream(java.io.OutputStream.nullOutputStream()));
        ClassLoader game = Host.boot();
        List<List<String>> frames = (List<List<String>>) Class.forName("standin.host.game.BossBarProbe", true, game)
                .getMethod("run").invoke(null);
        String withBar = String.join("\n", frames.get(0));
        assertTrue(withBar.contains("Cinder"), "the boss timer names the boss:\n" + withBar);
        // Either reading passes, so the countdown may already have ticked once when the frame is
        // taken.
        assertTrue(withBar.contains("5:00") || withBar.contains("4:59"), "and counts down its respawn:\n" + withBar);
        assertTrue(frames.get(0).stream().anyMatch(s -> s.contains("Sunken Cells")), "the dungeon card shows the run:\n" + withBar);
        assertTrue(Long.parseLong(frames.get(2).get(0)) > 0, "the boss's death is the run's first split");
    }
}
