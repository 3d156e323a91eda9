// Stand-in for Minecraft's class_2828 (packet: the player's movement and facing).
package net.minecraft;

public abstract class class_2828 implements class_2596 {
    /** Facing only: yaw, pitch, on the ground, against a wall. */
    public static class class_2831 extends class_2828 {
        public final float yaw, pitch;
        public final boolean onGround, horizontalCollision;

        public class_2831(float yaw, float pitch, boolean onGround, boolean horizontalCollision) {
            this.yaw = yaw;
            this.pitch = pitch;
            this.onGround = onGround;
            this.horizontalCollision = horizontalCollision;
        }
    }
}
