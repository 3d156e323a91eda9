// Stand-in for Minecraft's class_746 (the local player): sends to the server through its network handler.
package net.minecraft;

public class class_746 extends class_742 {
    public final class_634 field_3944 = new class_634();
    /** How many times the client asked the server to respawn it. */
    public int respawnRequests;

    /** A respawn was asked for; the server's answer arrives with the next tick. */
    public boolean respawnDue;

    /** Asks the server to respawn the player; the stand-in server's answer (full health) arrives a tick later. */
    public void method_7331() {
        respawnRequests++;
        respawnDue = true;
    }
}
