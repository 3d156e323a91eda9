package cody.bgplus;

import cody.bgplus.client.config.ModConfig;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** Points the game folder at a fresh temporary folder and registers the config (servers on this machine), once per test JVM. */
public final class TestEnv {
    private static Path runDir;

    private TestEnv() {}

    public static synchronized Path init() {
        if (runDir == null) {
            try {
                runDir = Files.createTempDirectory("bgplus-test");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            System.setProperty("bgplus.runDir", runDir.toString());
            ModConfig.register();
            // Nothing in a test reaches past this machine: the servers' settings point at a closed
            // local port; a test that needs a server starts the stand-ins and points at them.
            ModConfig cfg = ModConfig.get();
            cfg.communityEndpointUrl = "http://127.0.0.1:9/community";
            cfg.mapServerUrl = "http://127.0.0.1:9";
            cfg.partyRelayUrl = "ws://127.0.0.1:9/party";
            me.shedaniel.autoconfig.AutoConfig.getConfigHolder(ModConfig.class).save();
        }
        return runDir;
    }

    /** The text of the one {@code <file>.<ms>.bak} copy kept beside a file, or null unless exactly one; all such copies are deleted. */
    public static String takeBackup(Path file) throws IOException {
        java.util.List<Path> baks;
        try (var in = Files.list(file.getParent())) {
            String name = java.util.regex.Pattern.quote(file.getFileName().toString());
            baks = in.filter(f -> f.getFileName().toString().matches(name + "\\.\\d+\\.bak")).toList();
        }
        String kept = baks.size() == 1 ? Files.readString(baks.get(0)) : null;
        for (Path b : baks) Files.delete(b);
        return kept;
    }
}
