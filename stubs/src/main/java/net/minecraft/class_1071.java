// Stand-in for Minecraft's class_1071 (the skin provider): every profile gets the default skin.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_1071 {
    public class_8685 method_52862(GameProfile profile) { return class_8685.wide(); }
}
