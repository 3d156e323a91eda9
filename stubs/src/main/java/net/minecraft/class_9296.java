// Stand-in for Minecraft's class_9296 (the profile component on a player head).
package net.minecraft;

import com.mojang.authlib.GameProfile;

public record class_9296(GameProfile comp_2413) {
}
