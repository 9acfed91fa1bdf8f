/*
 * Stand-in for the quiclime relay server, on this machine. It serves QUIC (ALPN quiclime) with a
 * self-signed certificate for "localhost", which it puts in a trust store named by the
 * javax.net.ssl.trustStore settings of this JVM. A host's control stream sends one line; the relay
 * opens a TCP listener for the host's players and answers its address. Each player connection is
 * piped both ways over a new stream to the host; when one side closes, so does the other.
 */
package standin;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.LineBasedFrameDecoder;
import io.netty.handler.codec.quic.InsecureQuicTokenHandler;
import io.netty.handler.codec.quic.QuicChannel;
import io.netty.handler.codec.quic.QuicServerCodecBuilder;
import io.netty.handler.codec.quic.QuicSslContextBuilder;
import io.netty.handler.codec.quic.QuicStreamChannel;
import io.netty.handler.codec.quic.QuicStreamType;
import io.netty.pkitesting.CertificateBuilder;
import io.netty.pkitesting.X509Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

public final class Relay implements AutoCloseable {
    private final EventLoopGroup group = new NioEventLoopGroup();
    private final Channel channel;

    public Relay(int port) throws Exception {
        X509Bundle cert = new CertificateBuilder().subject("CN=localhost").addSanDnsName("localhost").setIsCertificateAuthority(true).buildSelfSigned();
        trust(cert);
        ChannelInitializer<QuicStreamChannel> control = new ChannelInitializer<QuicStreamChannel>() {
            @Override
            protected void initChannel(QuicStreamChannel ch) {
                ch.pipeline().addLast(new LineBasedFrameDecoder(256), new ChannelInboundHandlerAdapter() {
                    @Override
                    public void channelRead(ChannelHandlerContext ctx, Object line) {
                        ((ByteBuf) line).release();
                        listenForPlayers(ctx.channel(), (QuicChannel) ctx.channel().parent());
                    }
                });
            }
        };
        channel = new Bootstrap().group(group).channel(NioDatagramChannel.class)
                .handler(new QuicServerCodecBuilder()
                        .sslContext(QuicSslContextBuilder.forServer(cert.getKeyPair().getPrivate(), null, cert.getCertificate())
                                .applicationProtocols("quiclime").build())
                        .tokenHandler(InsecureQuicTokenHandler.INSTANCE)
                        .maxIdleTimeout(30, TimeUnit.SECONDS)
                        .initialMaxData(1 << 24)
                        .initialMaxStreamDataBidirectionalLocal(1 << 20)
                        .initialMaxStreamDataBidirectionalRemote(1 << 20)
                        .initialMaxStreamsBidirectional(1024)
                        .streamHandler(control)
                        .build())
                .bind("localhost", port).sync().channel();
    }

    public int port() {
        return ((InetSocketAddress) channel.localAddress()).getPort();
    }

    private void listenForPlayers(Channel control, QuicChannel host) {
        ChannelFuture listener = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                .childOption(ChannelOption.AUTO_READ, false)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel player) {
                        host.createStream(QuicStreamType.BIDIRECTIONAL, new Pipe(player)).addListener(f -> {
                            if (!f.isSuccess()) {
                                player.close();
                                return;
                            }
                            player.pipeline().addLast(new Pipe((Channel) f.getNow()));
                            player.config().setAutoRead(true);
                        });
                    }
                })
                .bind("localhost", 0);
        listener.addListener(f -> control.writeAndFlush(Unpooled.copiedBuffer(
                "localhost:" + ((InetSocketAddress) listener.channel().localAddress()).getPort() + "\n", StandardCharsets.UTF_8)));
        host.closeFuture().addListener(f -> listener.channel().close());
    }

    private static void trust(X509Bundle cert) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setCertificateEntry("relay", cert.getCertificate());
        File file = File.createTempFile("relay-trust", ".p12");
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            store.store(out, "relay".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "relay");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    @Override
    public void close() {
        channel.close().syncUninterruptibly();
        group.shutdownGracefully();
    }

    // Writes what one channel reads to the other, and closes the other when this one closes.
    private static final class Pipe extends ChannelInboundHandlerAdapter {
        private final Channel other;

        Pipe(Channel other) {
            this.other = other;
        }

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            other.writeAndFlush(msg);
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            other.close();
        }
    }
}
