// Stand-in for Minecraft's class_634 (client play network handler): what the client sends to the server goes to the host's output.
package net.minecraft;

import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;

public class class_634 {
    /** Sends a command (without its leading slash) to the server. */
    public void method_45730(String command) {
        ClientSendMessageEvents.COMMAND.invoker().onSendCommandMessage(command);
        System.out.println("[to server] /" + command);
    }

    public void method_52787(class_2596 packet) {
        System.out.println("[to server] " + packet);
    }
}
