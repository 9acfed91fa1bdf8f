/*
 * Small working replacement for the maker's DialtoneConnectHelper: the direct connect, or when it
 * fails, the notice and a plain connect to the relay with the game's original channel setup.
 */
package link.e4all.dialtone;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;
import io.netty.channel.EventLoopGroup;

import java.net.InetSocketAddress;

public final class DialtoneConnectHelper {
    private DialtoneConnectHelper() {}

    public static ChannelFuture withRelayFallback(ChannelFuture direct, InetSocketAddress relay, Class<? extends Channel> channelClass,
                                                  EventLoopGroup group, ChannelHandler handler, Object connection, Runnable onFallback) {
        if (direct.awaitUninterruptibly().isSuccess()) return direct;
        onFallback.run();
        return new Bootstrap().group(group).channel(channelClass).handler(handler).connect(relay);
    }
}
