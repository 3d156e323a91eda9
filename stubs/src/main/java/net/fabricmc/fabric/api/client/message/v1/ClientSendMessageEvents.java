// Stand-in for Fabric API's ClientSendMessageEvents: fired by the stand-in network handler when the client sends chat or a command.
package net.fabricmc.fabric.api.client.message.v1;

import net.fabricmc.fabric.api.event.Event;

public final class ClientSendMessageEvents {
    private ClientSendMessageEvents() {}

    public static final Event<Command> COMMAND = new Event<>(listeners -> command -> {
        for (Command l : listeners) l.onSendCommandMessage(command);
    });

    /** Asked before a chat line is sent; any listener answering false keeps it from the server. */
    public static final Event<AllowChat> ALLOW_CHAT = new Event<>(listeners -> message -> {
        for (AllowChat l : listeners) if (!l.allowSendChatMessage(message)) return false;
        return true;
    });

    /** Each listener in turn may change an allowed chat line before it is sent. */
    public static final Event<ModifyChat> MODIFY_CHAT = new Event<>(listeners -> message -> {
        for (ModifyChat l : listeners) message = l.modifySendChatMessage(message);
        return message;
    });

    @FunctionalInterface
    public interface AllowChat {
        boolean allowSendChatMessage(String message);
    }

    @FunctionalInterface
    public interface ModifyChat {
        String modifySendChatMessage(String message);
    }

    @FunctionalInterface
    public interface Command {
        void onSendCommandMessage(String command);
    }
}
