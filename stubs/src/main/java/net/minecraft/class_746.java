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

    /** Closes the open menu as the game does: the close goes to the server, the player's own menu comes back and the screen closes. */
    public void method_7346() {
        field_3944.method_52787(new class_2815(field_7512.field_7763));
        field_7512 = field_7498;
        class_310.method_1551().method_1507(null);
    }
}
