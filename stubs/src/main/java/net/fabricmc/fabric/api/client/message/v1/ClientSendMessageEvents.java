// Stand-in for Fabric API's ClientSendMessageEvents: fired by the stand-in network handler when the client sends chat or a command.
package net.fabricmc.fabric.api.client.message.v1;

import net.fabricmc.fabric.api.event.Event;

public final class ClientSendMessageEvents {
    private ClientSendMessageEvents() {}

    public static final Event<Command> COMMAND = new Event<>(listeners -> command -> {
        for (Command l : listeners) l.onSendCommandMessage(command);
    });

    @FunctionalInterface
    public interface Command {
        void onSendCommandMessage(String command);
    }
}
