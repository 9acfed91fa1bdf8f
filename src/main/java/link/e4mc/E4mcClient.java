/*
 * Holds process-wide state for hosting a world through a QuiclimeSession and sets up the hooks
 * that run at startup and at exit. init primes the config identity, UuidFixer, the relay map URL
 * and the native transports, and registers a shutdown hook that stops whatever session is current.
 * startHostSession remembers the last non-null handler, event loop group and owner server so that
 * the no-argument overload can start again with them. It shares SESSION_LOCK with
 * stopHostSessionForServer and the shutdown hook, so only one of them replaces or stops the
 * session at a time.
 */
package link.e4mc;

import io.netty.channel.ChannelHandler;
import io.netty.channel.EventLoopGroup;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import link.e4all.UuidFixer;
import link.e4all.dialtone.DialtoneAmbientSession;
import link.e4all.dialtone.DialtoneRelayMap;
import link.e4all.natives.DesktopNatives;
import link.e4mc.command.CommandE4mc;
import link.e4mc.platform.Services;
import org.tinylog.Logger;
import org.tinylog.TaggedLogger;

import net.minecraft.class_1600;
import net.minecraft.class_1982;
import net.minecraft.class_1989;
import net.minecraft.class_748;
import net.minecraft.class_755;
import net.minecraft.class_760;
import net.minecraft.class_768;
import net.minecraft.class_955;
import net.minecraft.server.MinecraftServer;

public class E4mcClient {
    public static final String MOD_ID = "e4all_legacy";
    public static final TaggedLogger LOGGER = Logger.tag(MOD_ID);

    public static volatile int localRelayPort;
    /**
     * Volatile so unlocked readers see the latest session, while every replacement and stop in
     * this class happens inside SESSION_LOCK.
     */
    public static volatile QuiclimeSession session;
    public static final Object SESSION_LOCK = new Object();

    /**
     * Arguments remembered from earlier startHostSession calls, reused by the no-argument
     * overload.
     */
    private static volatile ChannelHandler lastMcChildHandler;
    private static volatile EventLoopGroup lastMcGroup;
    // Server of the world being hosted; the session is bound to it.
    private static volatile MinecraftServer lastOwnerServer;

    public static void init() {
        // Force generate the persisted peer identity early.
        Config.INSTANCE.id();
        // UUID Fixer: configure from the config directory.
        UuidFixer.configure(Services.PLATFORM.configDir(), null);
        DialtoneRelayMap.setUrl(Config.INSTANCE.dialtoneRelayMap.value());
        // Prepare the native transports; their messages are forwarded to client chat.
        DesktopNatives.prepare(
            Services.PLATFORM.configDir(),
            msg -> {
                // Native messages are dropped when Services.PLATFORM.isClient() is false, since
                // sendClientMessage would ignore them anyway.
                if (Services.PLATFORM.isClient()) {
                    sendClientMessage(new class_1989(msg));
                }
            }
        );
        
        // Stop the host session and the Dialtone ambient session on JVM exit.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            // Uses the same lock as startHostSession, so a session being created at the same
            // moment is either stopped here or not yet published.
            synchronized (SESSION_LOCK) {
                if (session != null) {
                    session.stop();
                    session = null;
                }
            }
            // The ambient session is separate from the host session and is stopped outside the
            // lock.
            DialtoneAmbientSession.INSTANCE.stop();
        }, "e4all-legacy-shutdown-hook"));
    }

    public static void sendClientMessage(class_1982 message) {
        // Null messages and non-client environments return quietly without logging.
        if (message == null) return;
        if (!Services.PLATFORM.isClient()) {
            return;
        }
        try {
            final class_1600 mc = class_1600.method_2965();
            if (mc != null) {
                // The Runnable checks field_3820 and its method_983() again, because either may be
                // null by the time it runs.
                mc.method_6635(() -> {
                    if (mc.field_3820 != null && mc.field_3820.method_983() != null) {
                        mc.field_3820.method_983().method_6690(message);
                    }
                });
            }
        } catch (Throwable t) {
            // Every failure is only logged, so callers such as the native message callback never
            // receive an exception.
            LOGGER.warn(t, "Failed to dispatch client chat message");
        }
    }

    public static void startHostSession() {
        // If no earlier call recorded values, these are null and the new session is built with
        // nulls.
        startHostSession(lastMcChildHandler, lastMcGroup, lastOwnerServer);
    }

    public static void startHostSession(ChannelHandler childHandler, EventLoopGroup group, MinecraftServer server) {
        // With hosting disabled, nothing is remembered either, so a later no-argument call cannot
        // reuse these arguments.
        if (!Config.INSTANCE.hostEnabled.value()) {
            return;
        }
        synchronized (SESSION_LOCK) {
            // A null argument keeps the previously remembered value, so a caller can update only
            // some of them.
            if (childHandler != null) lastMcChildHandler = childHandler;
            if (group != null) lastMcGroup = group;
            if (server != null) lastOwnerServer = server;

            // Keep a session that is already starting or started for the same world
            // instead of stopping and recreating it.
            QuiclimeSession existing = session;
            // Example: a second call for the same server while the first session is still STARTING
            // returns here, and no duplicate session is created.
            if (existing != null && existing.ownsServer(lastOwnerServer)
                    && (existing.state == QuiclimeSession.State.STARTING
                    || existing.state == QuiclimeSession.State.STARTED)) {
                LOGGER.info("e4all: session already active for this world, keeping it");
                return;
            }
            // Any other session that is not STOPPED is stopped before it is replaced, whether it
            // belongs to another world or is in another state.
            if (existing != null && existing.state != QuiclimeSession.State.STOPPED) {
                existing.stop();
            }
            // Creation and startAsync stay inside the lock, so other lock holders see either the
            // old session or the fully created new one.
            session = new QuiclimeSession(lastMcChildHandler, lastMcGroup, lastOwnerServer);
            session.startAsync();
        }
    }

    // Stops the active session when it has no owner or belongs to the given server.
    public static void stopHostSessionForServer(MinecraftServer server) {
        synchronized (SESSION_LOCK) {
            QuiclimeSession s = session;
            // A session with no owner server is stopped whatever server is passed, and a STOPPED
            // session is skipped so stop is not called twice.
            if (s != null
                    && (s.ownerServer() == null || s.ownsServer(server))
                    && s.state != QuiclimeSession.State.STOPPED) {
                s.stop();
            }
        }
    }

    public static List<class_955> commands() {
        // The four extra commands are added only on the client with restoreDedicatedCommands on.
        // Neither returned list can grow, and the singleton list is immutable.
        if (Services.PLATFORM.isClient() && Config.INSTANCE.restoreDedicatedCommands.value()) {
            return Arrays.asList(
                new class_748(),
                new class_755(),
                new class_760(),
                new class_768(),
                new CommandE4mc()
            );
        }
        return Collections.singletonList(new CommandE4mc());
    }
}
