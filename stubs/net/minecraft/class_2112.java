// Stand-in for the game's NetHandlerLoginServer: its server, login state, profile and connection.
package net.minecraft;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.MinecraftServer;

public class class_2112 {
    public enum LoginState { HELLO, KEY, AUTHENTICATING, READY_TO_ACCEPT, ACCEPTED }

    private final MinecraftServer server;
    public LoginState state = LoginState.HELLO;
    public GameProfile profile;
    public final class_1957 field_8951;
    public String disconnectReason;

    public class_2112(MinecraftServer server, class_1957 connection) {
        this.server = server;
        this.field_8951 = connection;
    }

    public void method_8172(String reason) {
        disconnectReason = reason;
    }
}
