// Stand-in for the game's C00PacketLoginStart.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_2077 {
    public GameProfile method_8059() {
        return null;
    }
}
