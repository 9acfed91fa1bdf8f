/*
 * Drives hosting end to end against a local Relay on an ephemeral port: each test stops any
 * session, turns hosting on and points quiclimeBroker at the relay, then starts a session with
 * Example's child handler and waits for the join address in chat. The tests cover a player's round
 * trip through the relay, a repeated start, hosting switched off, an unreachable relay, the /e4mc
 * command's owner check, and the command list. E4mcClient.session, Config.INSTANCE and the chat
 * log are shared state, so the order of steps inside each test matters.
 */
package link.e4mc;

import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.class_955;
import net.minecraft.command.CommandHandler;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Example;
import standin.Relay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HostingTest {
    /**
     * A plain NIO group, not Epoll, so QuiclimeSession binds a NioDatagramChannel.
     */
    private static final EventLoopGroup GROUP = new NioEventLoopGroup();
    private static Relay relay;

    @BeforeAll
    static void startRelay() throws Exception {
        // Port 0 lets the relay pick a free port, which is read back through relay.port().
        relay = new Relay(0);
    }

    @AfterAll
    static void stopRelay() {
        // The session is stopped before the relay closes, so no QUIC connection is left open to a
        // closed relay.
        E4mcClient.stopHostSessionForServer(TestGame.SERVER);
        relay.close();
        GROUP.shutdownGracefully();
    }

    @BeforeEach
    void hostThroughTheRelay() {
        // A session left by an earlier test is stopped first, so each test starts from STOPPED or
        // no session.
        E4mcClient.stopHostSessionForServer(TestGame.SERVER);
        Config.INSTANCE.hostEnabled.set(true);
        // QuiclimeSession splits this at the last colon, for example "localhost:40123" into
        // localhost and 40123.
        Config.INSTANCE.quiclimeBroker.set("localhost:" + relay.port());
    }

    // Hosts the test world and waits for the address in chat; gives the players' port.
    private static int host() throws Exception {
        E4mcClient.startHostSession(Example.childHandler(), GROUP, TestGame.SERVER);
        return started();
    }

    private static int started() throws Exception {
        // The session is read once, so the wait follows that session even if E4mcClient.session is
        // replaced later.
        QuiclimeSession session = E4mcClient.session;
        TestGame.await(() -> session.state == QuiclimeSession.State.STARTED);
        List<String> chat = TestGame.chat();
        String line = chat.get(chat.size() - 1);
        assertTrue(line.contains("Players can join at localhost:"), line);
        // The players' port is taken after the last colon of the chat line, for example "Players
        // can join at localhost:40123" gives 40123.
        return Integer.parseInt(line.substring(line.lastIndexOf(':') + 1));
    }

    @Test
    void playersReachTheWorldThroughTheRelayUntilTheServerStops() throws Exception {
        int port = host();
        QuiclimeSession session = E4mcClient.session;
        try (Socket player = new Socket("localhost", port)) {
            // The ten-second timeout makes a hung read fail the test instead of blocking it.
            player.setSoTimeout(10000);
            OutputStream out = player.getOutputStream();
            out.write("hello\n".getBytes(StandardCharsets.UTF_8));
            BufferedReader in = new BufferedReader(new InputStreamReader(player.getInputStream(), StandardCharsets.UTF_8));
            // The reply "game: hello" comes from Example's child handler, which shows that the
            // relayed stream reached the game's own pipeline.
            assertEquals("game: hello", in.readLine());

            // Starting again for the same server while it is hosted keeps the running session.
            E4mcClient.startHostSession(Example.childHandler(), GROUP, TestGame.SERVER);
            assertSame(session, E4mcClient.session);

            E4mcClient.stopHostSessionForServer(TestGame.SERVER);
            assertEquals(QuiclimeSession.State.STOPPED, session.state);
            // Stopping closes the relayed stream, so the player's readLine sees end of stream and
            // returns null.
            assertEquals(null, in.readLine());
        }
    }

    @Test
    void hostingOffStartsNothing() {
        QuiclimeSession before = E4mcClient.session;
        Config.INSTANCE.hostEnabled.set(false);
        E4mcClient.startHostSession(Example.childHandler(), GROUP, TestGame.SERVER);
        // With hostEnabled false, startHostSession leaves E4mcClient.session as it was.
        assertSame(before, E4mcClient.session);
    }

    @Test
    void anUnreachableRelayEndsStoppedWithAChatLine() throws Exception {
        // The .invalid top-level domain never resolves, so start fails at the host lookup and ends
        // STOPPED with a chat line.
        Config.INSTANCE.quiclimeBroker.set("relay.invalid:" + relay.port());
        E4mcClient.startHostSession(Example.childHandler(), GROUP, TestGame.SERVER);
        QuiclimeSession session = E4mcClient.session;
        TestGame.await(() -> session.state == QuiclimeSession.State.STOPPED);
        assertTrue(TestGame.chat().get(TestGame.chat().size() - 1).contains("Could not reach the relay"));
    }

    @Test
    void e4mcCommandStopsAndHostsAgainForTheOwnerOnly() throws Exception {
        host();
        QuiclimeSession first = E4mcClient.session;
        CommandHandler commands = new CommandHandler();
        for (class_955 command : E4mcClient.commands()) {
            commands.registerCommand(command);
        }
        Example.Owner owner = new Example.Owner("Host");

        // "Guest" fails CommandE4mc's owner check and has no other permission here, so the session
        // stays STARTED.
        commands.executeCommand(new Example.Owner("Guest"), "e4mc stop");
        assertEquals(QuiclimeSession.State.STARTED, first.state);
        commands.executeCommand(owner, "e4mc stop");
        assertEquals(QuiclimeSession.State.STOPPED, first.state);
        // Start builds a new session, and started() waits until it has posted its address.
        commands.executeCommand(owner, "e4mc start");
        assertNotSame(first, E4mcClient.session);
        started();
        // An unknown argument throws WrongUsageException, which the handler reports to the sender
        // as the usage line.
        commands.executeCommand(owner, "e4mc restart");
        assertEquals("Usage: /e4mc <stop|start>", owner.messages.get(owner.messages.size() - 1));
    }

    @Test
    void commandsRestoreTheDedicatedOnesOnTheClientWhenAsked() {
        Config.INSTANCE.restoreDedicatedCommands.set(true);
        assertEquals("ban ban-ip pardon whitelist e4mc", names(E4mcClient.commands()));
        Config.INSTANCE.restoreDedicatedCommands.set(false);
        assertEquals("e4mc", names(E4mcClient.commands()));
        // The setting is shared across tests through the config file, so it is put back to true.
        Config.INSTANCE.restoreDedicatedCommands.set(true);
    }

    private static String names(List<class_955> commands) {
        return commands.stream().map(class_955::getCommandName).collect(Collectors.joining(" "));
    }
}
