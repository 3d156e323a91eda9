// Stand-in host: the game's class loader. It loads the game, Fabric, the mod and the other stand-ins itself, passing each class through the Mixin transformer, and leaves the JDK and libraries to its parent.
package standin.host;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class HostClassLoader extends ClassLoader {
    private static final String[] OWN = {"net.minecraft.", "net.fabricmc.", "cody.", "me.shedaniel.", "dev.bnjc.", "de.maxhenkel.", "com.mojang.", "com.terraformersmc.", "standin.host.game."};
    private final Set<String> loaded = ConcurrentHashMap.newKeySet();

    static { ClassLoader.registerAsParallelCapable(); }

    public HostClassLoader(ClassLoader parent) {
        super("standin-host", parent);
    }

    static byte[] readClassBytes(String name) throws IOException {
        try (InputStream in = HostClassLoader.class.getClassLoader().getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        }
    }

    boolean isLoaded(String name) {
        return loaded.contains(name.replace('/', '.'));
    }

    private static boolean own(String name) {
        for (String p : OWN) if (name.startsWith(p)) return true;
        return false;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // Names under the listed prefixes are defined here from class-path bytes passed through
        // the Mixin transformer, not asked of the parent first as ClassLoader.loadClass does.
        if (!own(name)) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                byte[] bytes;
                try {
                    bytes = readClassBytes(name);
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
                if (bytes == null) throw new ClassNotFoundException(name);
                bytes = HostMixinService.transformer.transformClassBytes(name, name, bytes);
                c = defineClass(name, bytes, 0, bytes.length);
                loaded.add(name);
            }
            if (resolve) resolveClass(c);
            return c;
        }
    }
}
