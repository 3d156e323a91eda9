// Stand-in for Fabric Loader's FabricLoader: the game and config folders lie under the run folder (system property bgplus.runDir, default "run"); no other mod is loaded.
package net.fabricmc.loader.api;

import java.nio.file.Path;

public interface FabricLoader {
    static FabricLoader getInstance() {
        return StandInLoader.INSTANCE;
    }

    Path getGameDir();

    Path getConfigDir();

    boolean isModLoaded(String id);

    final class StandInLoader implements FabricLoader {
        static final StandInLoader INSTANCE = new StandInLoader();

        @Override public Path getGameDir() {
            return Path.of(System.getProperty("bgplus.runDir", "run")).toAbsolutePath();
        }

        @Override public Path getConfigDir() {
            return getGameDir().resolve("config");
        }

        @Override public boolean isModLoaded(String id) {
            return false;
        }
    }
}
