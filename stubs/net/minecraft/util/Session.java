// Stand-in for the game's Session: the signed-in player's profile.
package net.minecraft.util;

import com.mojang.authlib.GameProfile;

public class Session {
    private final GameProfile profile;

    public Session(GameProfile profile) {
        this.profile = profile;
    }

    public String method_5583() {
        return profile.getName();
    }

    public GameProfile method_6669() {
        return profile;
    }
}
