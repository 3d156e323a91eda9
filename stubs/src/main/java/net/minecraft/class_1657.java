// Stand-in for Minecraft's class_1657 (player): inventory, its own menu and the open menu.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_1657 extends class_1309 {
    private GameProfile profile = new GameProfile(java.util.UUID.randomUUID(), "Player");
    private final class_1661 inventory = new class_1661(this);
    public final class_1723 field_7498 = new class_1723(inventory);
    public class_1703 field_7512 = field_7498;

    public GameProfile method_7334() {
        return profile;
    }

    @Override public java.util.UUID method_5667() { return profile.getId(); }

    @Override public class_2561 method_5476() { return class_2561.method_43470(profile.getName()); }

    /** Sets who this player is (the host's join does). */
    public void setProfile(GameProfile profile) {
        this.profile = profile;
    }

    public class_1661 method_31548() {
        return inventory;
    }

    /** The stack in the selected hotbar slot. */
    public class_1799 method_6047() {
        return inventory.method_5438(inventory.field_7545);
    }

    /** The player's cast fishing bobber, or null. */
    public class_1536 field_7513;

    /** Shows a message to this player: in chat, or over the hotbar when {@code overlay}. */
    public void method_7353(class_2561 message, boolean overlay) {
        System.out.println((overlay ? "[actionbar] " : "[chat] ") + message.getString());
    }
}
