/*
 * Hosts the integrated server's world through the quiclime relay named by Config.quiclimeBroker.
 * startAsync connects over QUIC (ALPN quiclime, the relay's certificate checked against the JVM's
 * trust store for the relay's host name) on the game's event loop group, opens one control stream,
 * writes the request line and reads back the address players use, which goes to chat. Each stream
 * the relay opens for a player is handed to the game's child handler, so the game's own pipeline
 * serves it. stop() closes it all; a failed start is logged, told in chat and ends STOPPED.
 */
package link.e4mc;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.epoll.EpollDatagramChannel;
import io.netty.channel.epoll.EpollEventLoopGroup;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.handler.codec.LineBasedFrameDecoder;
import io.netty.handler.codec.quic.QuicChannel;
import io.netty.handler.codec.quic.QuicClientCodecBuilder;
import io.netty.handler.codec.quic.QuicSslContext;
import io.netty.handler.codec.quic.QuicSslContextBuilder;
import io.netty.handler.codec.quic.QuicStreamChannel;
import io.netty.handler.codec.quic.QuicStreamType;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.TrustManagerFactory;

import net.minecraft.class_1989;
import net.minecraft.server.MinecraftServer;

public class QuiclimeSession {
    public enum State { STARTING, STARTED, STOPPED }

    public volatile State state = State.STARTING;

    private final ChannelHandler childHandler;
    private final EventLoopGroup group;
    private final MinecraftServer server;
    private volatile Channel datagram;
    private volatile QuicChannel quic;

    public QuiclimeSession(ChannelHandler childHandler, EventLoopGroup group, MinecraftServer server) {
        this.childHandler = childHandler;
        this.group = group;
        this.server = server;
    }

    public boolean ownsServer(MinecraftServer server) {
        return this.server == server;
    }

    public MinecraftServer ownerServer() {
        return server;
    }

    public void startAsync() {
        Thread thread = new Thread(this::start, "e4all-quiclime");
        thread.setDaemon(true);
        thread.start();
    }

    private void start() {
        try {
            String broker = Config.INSTANCE.quiclimeBroker.value();
            int colon = broker.lastIndexOf(':');
            String host = broker.substring(0, colon);
            int port = Integer.parseInt(broker.substring(colon + 1));
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init((KeyStore) null);
            QuicSslContext ssl = QuicSslContextBuilder.forClient().trustManager(trust).applicationProtocols("quiclime").build();
            ChannelHandler codec = new QuicClientCodecBuilder()
                    .sslEngineProvider(q -> ssl.newEngine(q.alloc(), host, port))
                    .maxIdleTimeout(30, TimeUnit.SECONDS)
                    .initialMaxData(1 << 24)
                    .initialMaxStreamDataBidirectionalLocal(1 << 20)
                    .initialMaxStreamDataBidirectionalRemote(1 << 20)
                    .initialMaxStreamsBidirectional(1024)
                    .build();
            datagram = new Bootstrap().group(group)
                    .channel(group instanceof EpollEventLoopGroup ? EpollDatagramChannel.class : NioDatagramChannel.class)
                    .handler(codec).bind(0).sync().channel();
            quic = QuicChannel.newBootstrap(datagram).streamHandler(childHandler)
                    .remoteAddress(new InetSocketAddress(InetAddress.getByName(host), port)).connect().get();
            quic.closeFuture().addListener(f -> stop());
            QuicStreamChannel control = quic.createStream(QuicStreamType.BIDIRECTIONAL, new ChannelInitializer<QuicStreamChannel>() {
                @Override
                protected void initChannel(QuicStreamChannel ch) {
                    ch.pipeline().addLast(new LineBasedFrameDecoder(256), new SimpleChannelInboundHandler<ByteBuf>() {
                        @Override
                        protected void channelRead0(ChannelHandlerContext ctx, ByteBuf line) {
                            started(line.toString(StandardCharsets.UTF_8));
                        }
                    });
                }
            }).sync().getNow();
            control.writeAndFlush(Unpooled.copiedBuffer("host\n", StandardCharsets.UTF_8)).sync();
        } catch (Throwable t) {
            if (state != State.STOPPED) {
                E4mcClient.LOGGER.warn(t, "e4all: could not start hosting through the relay");
                E4mcClient.sendClientMessage(new class_1989("§c[e4all]§r Could not reach the relay (" + t + ")."));
            }
            state = State.STOPPED;
        }
        // Closes what a failed start left open, or what a stop() during the start could not close yet.
        if (state == State.STOPPED) {
            stop();
        }
    }

    private void started(String address) {
        if (state != State.STARTING) return;
        state = State.STARTED;
        E4mcClient.LOGGER.info("e4all: hosting at {}", address);
        E4mcClient.sendClientMessage(new class_1989("§a[e4all]§r Players can join at " + address));
    }

    public void stop() {
        state = State.STOPPED;
        Channel datagram = this.datagram;
        if (quic != null) {
            quic.close().addListener(f -> datagram.close());
        } else if (datagram != null) {
            datagram.close();
        }
    }
}
