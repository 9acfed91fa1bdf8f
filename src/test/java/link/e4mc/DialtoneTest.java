/*
 * Exercises the player side of Dialtone without the native library: a local HTTP invite service
 * answers one short code, tickets and codes are resolved on the calling thread, and the pending
 * target they leave there is checked. The hijacked connect is then run directly, once failing and
 * once falling back to a plain TCP relay. The last test feeds raw and ordinary texts through the
 * disconnect reason sanitizer. The tests share Config.INSTANCE, the file behind it, and TestGame's
 * chat log.
 */
package link.e4mc;

import com.sun.net.httpserver.HttpServer;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

import link.e4all.dialtone.DialtoneTicketResolver;
import link.e4all.dialtone.DialtoneTicketResolver.PendingTarget;
import link.e4mc.dialtone.DialtoneMixinHelper;

import net.minecraft.class_1989;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DialtoneTest {
    /**
     * A single-thread NIO group serves every connect in these tests and is shut down after all of
     * them.
     */
    private static final EventLoopGroup GROUP = new NioEventLoopGroup(1);
    private static HttpServer invites;

    @BeforeAll
    static void inviteService() throws Exception {
        TestGame.chat(); // the mod loads first
        // Only a path ending in /123-456-789 gets a ticket; any other code gets a 404, which the
        // resolver must turn into a failure.
        invites = TestGame.http("/invite/", exchange -> {
            // The trailing newline is sent on purpose; the test expects "v1_from_code", so the
            // resolver has to strip it.
            byte[] ticket = "v1_from_code\n".getBytes(StandardCharsets.UTF_8);
            boolean known = exchange.getRequestURI().getPath().endsWith("/123-456-789");
            // A length of -1 tells HttpServer that the 404 has no body, while the 200 carries
            // exactly the ticket's bytes.
            exchange.sendResponseHeaders(known ? 200 : 404, known ? ticket.length : -1);
            exchange.getResponseBody().write(known ? ticket : new byte[0]);
            exchange.close();
        });
        Config.INSTANCE.dialtonePlayerEnabled.set(true);
        // The stub listens on an ephemeral port, so the URL is built from the port it actually
        // bound; set also writes the config file.
        Config.INSTANCE.inviteCodeServiceUrl.set("http://localhost:" + invites.getAddress().getPort() + "/invite/");
    }

    @AfterAll
    static void stop() {
        invites.stop(0);
        GROUP.shutdownGracefully();
    }

    @Test
    void connectThreadResolvesTicketsAndShortCodes() throws Exception {
        // A "v1_" ticket resolves to loopback and leaves the ticket pending on this thread for the
        // connect hook to pick up.
        InetAddress ticket = DialtoneMixinHelper.resolveDialtoneHost("v1_ticket", 25565);
        assertEquals("127.0.0.1", ticket.getHostAddress());
        assertEquals("v1_ticket", DialtoneTicketResolver.getPendingTarget().ticket);

        assertEquals("127.0.0.1", DialtoneMixinHelper.resolveDialtoneHost("123-456-789", 25565).getHostAddress());
        assertEquals("v1_from_code", DialtoneTicketResolver.getPendingTarget().ticket);
        // A ticket fetched through a short code comes without relay fallback.
        assertFalse(DialtoneTicketResolver.getPendingTarget().hasRelayFallback);

        // The unknown code's 404 surfaces as UnknownHostException and clears any pending target,
        // so a stale ticket cannot hijack the next connect.
        assertThrows(UnknownHostException.class, () -> DialtoneMixinHelper.resolveDialtoneHost("999-999-999", 25565));
        assertNull(DialtoneTicketResolver.getPendingTarget());

        // Plain host names resolve as usual and leave nothing pending.
        assertEquals(InetAddress.getByName("localhost"), DialtoneMixinHelper.resolveDialtoneHost("localhost", 25565));
        assertNull(DialtoneTicketResolver.getPendingTarget());
    }

    @Test
    void withoutTheNativeLibraryAJoinFailsOrFallsBackToTheRelay() throws Exception {
        Bootstrap bootstrap = new Bootstrap().group(GROUP).channel(NioSocketChannel.class).handler(new ChannelInboundHandlerAdapter());
        InetAddress localhost = InetAddress.getByName("localhost");
        // Without fallback, and with the native library not loadable here, the returned future
        // fails with UnsupportedOperationException and a chat line explains why.
        ChannelFuture failed = DialtoneMixinHelper.handleHijackedConnect(new PendingTarget("v1_ticket", false), bootstrap, localhost, 25565,
                NioSocketChannel.class, GROUP, new ChannelInboundHandlerAdapter(), null);
        assertInstanceOf(UnsupportedOperationException.class, failed.awaitUninterruptibly().cause());
        assertTrue(TestGame.chat().get(TestGame.chat().size() - 1).contains("P2P native library could not be loaded"));

        // A one-slot ServerSocket on an ephemeral port plays the relay; with fallback the join
        // becomes a plain TCP connect to the given host and port.
        try (ServerSocket relay = new ServerSocket(0, 1, localhost)) {
            ChannelFuture relayed = DialtoneMixinHelper.handleHijackedConnect(new PendingTarget("v1_ticket", true), bootstrap, localhost, relay.getLocalPort(),
                    NioSocketChannel.class, GROUP, new ChannelInboundHandlerAdapter(), null);
            try (Socket accepted = relay.accept()) {
                assertTrue(relayed.awaitUninterruptibly().isSuccess());
                // The channel's remote port matches the accepted socket's local port, which proves
                // the connect went to the relay socket.
                assertEquals(accepted.getLocalPort(), ((InetSocketAddress) relayed.channel().remoteAddress()).getPort());
            }
            // The client channel is closed before the server socket is closed at the end of the
            // try block.
            relayed.channel().close();
        }
    }

    @Test
    void rawExceptionTextBecomesAFriendlyReason() {
        // A "java.io.IOException: " prefix is dropped, leaving "Connection reset" inside the
        // friendly wrapper.
        assertEquals("e4all: Connection lost (Connection reset).",
                DialtoneMixinHelper.sanitizeDisconnectReason(new class_1989("java.io.IOException: Connection reset")).method_7471());
        // With nothing after the colon, the whole text is kept inside the wrapper.
        assertEquals("e4all: Connection lost (IOException:).",
                DialtoneMixinHelper.sanitizeDisconnectReason(new class_1989("IOException:")).method_7471());
        // Text that is not exception text passes through unchanged.
        assertEquals("Kicked by an operator", DialtoneMixinHelper.sanitizeDisconnectReason(new class_1989("Kicked by an operator")).method_7471());
    }
}
