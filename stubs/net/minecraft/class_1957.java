// Stand-in for the game's NetworkManager: a connection over a netty channel.
package net.minecraft;

import io.netty.channel.Channel;
import io.netty.channel.local.LocalChannel;

import java.net.SocketAddress;

import javax.crypto.SecretKey;

public class class_1957 {
    private final Channel channel;

    public class_1957(Channel channel) {
        this.channel = channel;
    }

    public boolean method_7402() {
        return channel instanceof LocalChannel;
    }

    public boolean method_7403() {
        return channel.isOpen();
    }

    public SocketAddress method_7400() {
        return channel.remoteAddress();
    }

    public void method_7399(SecretKey key) {
    }
}
