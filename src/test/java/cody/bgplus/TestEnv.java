package cody.bgplus;

import cody.bgplus.client.config.ModConfig;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** Points the game folder at a fresh temporary folder and registers the config, once per test JVM. */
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
        }
        return runDir;
    }
}
