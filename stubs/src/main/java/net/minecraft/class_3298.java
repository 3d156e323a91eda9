// Stand-in for Minecraft's class_3298 (a resource): the pack it comes from and its bytes.
package net.minecraft;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public record class_3298(String pack, byte[] data) {
    public InputStream method_14482() {
        return new ByteArrayInputStream(data);
    }
}
