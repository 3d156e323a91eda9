// Stand-in for Minecraft's class_1011 (native image): the picture read with the JDK's image reader.
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class class_1011 {
    public final BufferedImage pixels;

    private class_1011(BufferedImage pixels) {
        this.pixels = pixels;
    }

    /** Reads an image (PNG) from a stream; fails on anything that is not one. */
    public static class_1011 method_4309(InputStream in) throws IOException {
        BufferedImage img = ImageIO.read(in);
        if (img == null) throw new IOException("Bad PNG");
        return new class_1011(img);
    }
}
