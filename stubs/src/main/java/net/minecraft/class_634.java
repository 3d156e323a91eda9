// Stand-in for Minecraft's class_634 (client play network handler): what the client sends to the server goes to the host's output.
package net.minecraft;

import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;

public class class_634 {
    /** Every packet sent, in order. */
    public final java.util.List<class_2596> sent = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** Sends a chat line to the server: ALLOW_CHAT may keep it back, MODIFY_CHAT may change it. */
    public void method_45729(String message) {
        if (!ClientSendMessageEvents.ALLOW_CHAT.invoker().allowSendChatMessage(message)) return;
        message = ClientSendMessageEvents.MODIFY_CHAT.invoker().modifySendChatMessage(message);
        chatSent.add(message);
        System.out.println("[to server] " + message);
    }

    /** Every chat line sent, in order. */
    public final java.util.List<String> chatSent = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** Sends a command (without its leading slash) to the server. */
    public void method_45730(String command) {
        ClientSendMessageEvents.COMMAND.invoker().onSendCommandMessage(command);
        System.out.println("[to server] /" + command);
    }

    /** The server opens a menu: a chest menu of the packet's rows becomes the player's menu, shown in a chest screen. */
    public void method_17587(class_3944 packet) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        int rows = packet.method_17593() == null ? 3 : packet.method_17593().rows();
        class_1707 menu = new class_1707(packet.method_17592(), mc.field_1724.method_31548(), new class_1277(rows * 9), rows);
        mc.field_1724.field_7512 = menu;
        mc.method_1507(new class_476(menu, mc.field_1724.method_31548(), packet.method_17594()));
    }

    /** The server sends a menu's contents: they fill the player's menu when its id matches. */
    public void method_11153(class_2649 packet) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        class_1703 menu = mc.field_1724.field_7512;
        if (menu == null || menu.field_7763 != packet.method_11440()) return;
        for (int i = 0; i < packet.method_11441().size() && i < menu.field_7761.size(); i++) {
            menu.field_7761.get(i).method_7673(packet.method_11441().get(i));
        }
    }

    public void method_52787(class_2596 packet) {
        sent.add(packet);
        System.out.println("[to server] " + packet);
    }

    /** The tab list: the players the server listed. */
    public final java.util.List<class_640> playerList = new java.util.concurrent.CopyOnWriteArrayList<>();

    public java.util.Collection<class_640> method_2880() { return playerList; }
}
