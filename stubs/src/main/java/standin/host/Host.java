// Stand-in host: starts the mod as the game and Fabric Loader would. It reads fabric.mod.json, sets the sponge-mixin runtime up with the mod's mixin configs, loads the game side through the transforming class loader and runs the console there.
package standin.host;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

public final class Host {
    private static HostClassLoader loader;

    private Host() {}

    /** Reads fabric.mod.json, sets Mixin up (once) and returns the game-side class loader. */
    public static synchronized HostClassLoader boot() throws Exception {
        if (loader != null) return loader;
        JsonObject mod;
        try (InputStream in = Host.class.getClassLoader().getResourceAsStream("fabric.mod.json")) {
            if (in == null) throw new IllegalStateException("fabric.mod.json is not on the class path");
            mod = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        MixinBootstrap.init();
        mod.getAsJsonArray("mixins").forEach(m -> Mixins.addConfiguration(m.getAsString()));
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        // Leaving the start-up phases selects the configs and makes the transformer, as a launcher does.
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        loader = new HostClassLoader(Host.class.getClassLoader());
        HostMixinService.loader = loader;
        return loader;
    }

    /** The mod's client entrypoints, as fabric.mod.json lists them. */
    static String[] clientEntrypoints() throws Exception {
        try (InputStream in = Host.class.getClassLoader().getResourceAsStream("fabric.mod.json")) {
            JsonObject mod = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            return mod.getAsJsonObject("entrypoints").getAsJsonArray("client").asList().stream()
                    .map(e -> e.getAsString()).toArray(String[]::new);
        }
    }

    /**
     * Starts the game side in the host's class loader: the mod's entrypoints run, commands are
     * registered, and the console reads {@code in} line by line until "quit" or its end.
     */
    public static void run(java.io.BufferedReader in, java.io.PrintStream out) throws Exception {
        ClassLoader game = boot();
        Thread.currentThread().setContextClassLoader(game);
        Class<?> console = Class.forName("standin.host.game.Console", true, game);
        console.getMethod("run", String[].class, java.io.BufferedReader.class, java.io.PrintStream.class)
                .invoke(null, clientEntrypoints(), in, out);
    }

    public static void main(String[] args) throws Exception {
        run(new java.io.BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)), System.out);
    }
}
