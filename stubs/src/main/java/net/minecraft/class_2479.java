// Stand-in for Minecraft's class_2479 (NBT byte array).
package net.minecraft;

public final class class_2479 {
    private final byte[] value;

    public class_2479(byte[] value) {
        this.value = value == null ? new byte[0] : value.clone();
    }

    public byte[] method_10521() { return value.clone(); }
}
