/*
 * Checks the offline-mode login guards against a local HTTP profile lookup: a login using the
 * host's name or UUID is refused, and the UUID fixer holds a login while a name resolves, then
 * serves it from its cache. A latch lets one test see a login held mid-lookup. Before each test,
 * offlineMode and uuidFixer are set on again, since tests here switch offlineMode. The file also
 * checks the saved online-mode toggle and that mod messages reach chat only in a client
 * environment.
 */
package link.e4mc;

import com.mojang.authlib.GameProfile;
import com.sun.net.httpserver.HttpServer;

import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.channel.local.LocalChannel;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import link.e4all.UuidFixer;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1957;
import net.minecraft.class_1989;
import net.minecraft.class_2112;
import net.minecraft.class_2112.LoginState;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LoginTest {
    /**
     * Both the name check and the UUID check must give exactly this reason.
     */
    private static final String REFUSED = "e4all: You cannot join with the host's username while Offline Mode is enabled.";
    /**
     * A random UUID cannot equal the host's UUID or any offline UUID.
     */
    private static final UUID KNOWN = UUID.randomUUID();
    /**
     * The first lookup of a "Known" name blocks here until a test counts the latch down.
     */
    private static final CountDownLatch LOOKUP_ANSWERS = new CountDownLatch(1);
    private static HttpServer lookup;

    // Answers names starting with "Impostor" with the host's UUID, names starting with "Known" with KNOWN once
    // LOOKUP_ANSWERS opens, others not at all.
    @BeforeAll
    static void lookupService() throws Exception {
        UUID host = TestGame.CLIENT.method_5568().method_6669().getId();
        lookup = TestGame.http("/profiles/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/profiles/".length());
            UUID id = name.startsWith("Impostor") ? host : name.startsWith("Known") ? KNOWN : null;
            try {
                // If interrupted, the interrupt flag is restored and the answer is sent anyway.
                if (id == KNOWN) LOOKUP_ANSWERS.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Dashes are removed from the whole body, so the id is sent in compact form; the names
            // used here contain no dashes.
            byte[] body = ("{\"id\":\"" + id + "\",\"name\":\"" + name + "\"}").replace("-", "").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(id != null ? 200 : 404, id != null ? body.length : -1);
            exchange.getResponseBody().write(id != null ? body : new byte[0]);
            exchange.close();
        });
        // The fixer's lookups go to this stub on its ephemeral port.
        UuidFixer.configure(FabricLoader.getInstance().getConfigDir(), "http://localhost:" + lookup.getAddress().getPort() + "/profiles/");
    }

    @AfterAll
    static void stop() {
        lookup.stop(0);
    }

    @BeforeEach
    void offlineWithUuidFixer() {
        Config.INSTANCE.offlineMode.set(true);
        Config.INSTANCE.uuidFixer.set(true);
    }

    private static class_2112 login(String name) {
        // An EmbeddedChannel stands for a remote player's connection, unlike the LocalChannel used
        // for the host's own client.
        class_2112 handler = new class_2112(TestGame.SERVER, new class_1957(new EmbeddedChannel()));
        handler.state = LoginState.READY_TO_ACCEPT;
        // The profile starts with a null id, which resolution is expected to fill in.
        handler.profile = new GameProfile(null, name);
        return handler;
    }

    private static boolean impersonates(class_2112 handler) {
        // This returns true when the login was refused.
        return LoginUuidFixHelper.preventHostImpersonation(handler, handler.field_8951, handler.profile, handler::method_8172);
    }

    @Test
    void theHostsNameIsRefusedInOfflineModeOnly() {
        // "hOsT" is refused, so the name match ignores letter case.
        class_2112 host = login("hOsT");
        assertTrue(impersonates(host));
        assertEquals(REFUSED, host.disconnectReason);
        assertFalse(impersonates(login("Guest")));

        // A login over a LocalChannel is allowed even with the host's name.
        class_2112 local = new class_2112(TestGame.SERVER, new class_1957(new LocalChannel()));
        assertFalse(LoginUuidFixHelper.preventHostImpersonation(local, local.field_8951, new GameProfile(null, "Host"), local::method_8172));
        Config.INSTANCE.offlineMode.set(false);
        assertFalse(impersonates(login("Host")));
    }

    @Test
    void uuidFixerHoldsTheLoginWhileTheNameResolvesThenUsesTheCache() throws Exception {
        // The nanoTime suffix gives a name the fixer's cache cannot already hold, so the first
        // login must do a lookup.
        String name = "Known" + System.nanoTime();
        class_2112 first = login(name);
        LoginUuidFixHelper.resolveOfflineUuidTail(first, first.field_8951, first::method_8172);
        // The login waits in AUTHENTICATING while the lookup is blocked on the latch.
        assertEquals(LoginState.AUTHENTICATING, first.state);
        LOOKUP_ANSWERS.countDown();
        TestGame.await(() -> first.state == LoginState.READY_TO_ACCEPT);
        assertEquals(KNOWN, first.profile.getId());

        class_2112 again = login(name);
        LoginUuidFixHelper.resolveOfflineUuidTail(again, again.field_8951, again::method_8172);
        // The second login is ready with no wait, so the UUID came from the cache.
        assertEquals(LoginState.READY_TO_ACCEPT, again.state);
        assertEquals(KNOWN, again.profile.getId());
    }

    @Test
    void anUnknownNameGetsTheOfflineUuidAndTheHostsUuidIsRefused() throws Exception {
        class_2112 unknown = login("Nobody");
        LoginUuidFixHelper.resolveOfflineUuidTail(unknown, unknown.field_8951, unknown::method_8172);
        TestGame.await(() -> unknown.state == LoginState.READY_TO_ACCEPT);
        // A name the service answers with 404 gets UuidFixer's offline UUID.
        assertEquals(UuidFixer.offlineUuid("Nobody"), unknown.profile.getId());

        class_2112 impostor = login("Impostor" + System.nanoTime());
        LoginUuidFixHelper.resolveOfflineUuidTail(impostor, impostor.field_8951, impostor::method_8172);
        TestGame.await(() -> impostor.disconnectReason != null);
        assertEquals(REFUSED, impostor.disconnectReason);
        // The impostor is refused, and its profile id is left null.
        assertNull(impostor.profile.getId());
    }

    @Test
    void onlineModeButtonCyclesTheSavedSetting() throws Exception {
        // offlineMode starts true from the setup, so one cycle turns it false, and the label then
        // reads ON.
        Config.cycleOnlineModeState();
        assertFalse(Config.INSTANCE.offlineMode.value());
        assertEquals("Online Mode: ON", Config.onlineModeButtonLabel());
        // The file already holds the new value, because set saves at once.
        assertTrue(Files.readAllLines(TestGame.CONFIG_FILE).contains("offlineMode=false"));
        Config.cycleOnlineModeState();
        assertEquals("Online Mode: OFF", Config.onlineModeButtonLabel());
        // A fresh load() rereads the file, which proves the second cycle was saved.
        assertTrue(Config.load().offlineMode.value());
    }

    @Test
    void modMessagesReachClientChatOnly() {
        E4mcClient.sendClientMessage(new class_1989("to the client"));
        assertEquals("to the client", TestGame.chat().get(TestGame.chat().size() - 1));
        FabricLoader.getInstance().setEnvironmentType(EnvType.SERVER);
        E4mcClient.sendClientMessage(new class_1989("to a server"));
        // The environment is set back to CLIENT before the assert, so a failure cannot leave later
        // tests in server mode; the server-mode message must not appear in chat.
        FabricLoader.getInstance().setEnvironmentType(EnvType.CLIENT);
        assertEquals("to the client", TestGame.chat().get(TestGame.chat().size() - 1));
    }
}
