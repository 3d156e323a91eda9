// Stand-in for Minecraft's class_156 (Util): the operating system, whose "open" records the link instead of opening a browser.
package net.minecraft;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class class_156 {
    private class_156() {}

    private static final class_158 OS = new class_158();

    public static class_158 method_668() {
        return OS;
    }

    /** The operating system. */
    public static final class class_158 {
        /** Every link asked to be opened, in order. */
        public final List<URI> opened = new CopyOnWriteArrayList<>();

        /** Opens a link in the browser: recorded and printed. */
        public void method_673(URI uri) {
            opened.add(uri);
            System.out.println("[open] " + uri);
        }
    }
}
