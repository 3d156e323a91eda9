package cody.bgplus;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The mod's shared constants: its id and the logger every part writes to. */
public final class BlockgamePlus {
    public static final String MOD_ID = "bgplus";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    private BlockgamePlus() {}

    /** Copies an unreadable save to {@code <name>.<ms>.bak} beside it, before a fresh one replaces it; false when no copy could be kept. */
    public static boolean keepUnreadable(Path file) {
        Path copy = file.resolveSibling(file.getFileName() + "." + System.currentTimeMillis() + ".bak");
        try {
            Files.copy(file, copy);
            LOGGER.warn("[Blockgame+] Kept the unreadable {} as {}", file.getFileName(), copy);
            return true;
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("[Blockgame+] Could not copy {}: {}", file, e.toString());
            return false;
        }
    }
}
