/*
 * Login hooks for offline mode that refuse players claiming the host's identity and give
 * incomplete offline profiles a UUID from UuidFixer. The login listener is handled as an opaque
 * Object: reflection finds its MinecraftServer field, its first enum field (used as the login
 * state) and its GameProfile field. preventHostImpersonation checks the requested name.
 * resolveOfflineUuidTail either assigns a cached UUID at once, or moves the state to
 * AUTHENTICATING, resolves the name asynchronously and finishes inside a Runnable passed to
 * server.method_6635. A refusal is carried out only through the disconnect callback.
 */
package link.e4mc;

import com.mojang.authlib.GameProfile;

import java.lang.reflect.Field;
import java.util.UUID;
import java.util.function.Consumer;

import link.e4all.UuidFixer;
import link.e4mc.platform.Services;

import net.minecraft.class_1600;
import net.minecraft.class_1957;
import net.minecraft.server.MinecraftServer;

/**
 * Offline-mode login helpers: the host impersonation guard and the UUID Fixer
 * profile resolution.
 */
public final class LoginUuidFixHelper {

    /**
     * Shared by every refusal path, so players always see the same text.
     */
    private static final String HOST_IMPERSONATION_MSG =
            "e4all: You cannot join with the host's username while Offline Mode is enabled.";

    private LoginUuidFixHelper() {}

    /**
     * True if {@code username} matches the server owner's name or, on the client,
     * the name of the local session.
     */
    public static boolean isOwnerUsername(MinecraftServer server, String username) {
        if (server == null || username == null || username.isEmpty()) return false;
        // When server.method_2983() is true, no name is treated as the owner's.
        if (server.method_2983()) return false;

        // Compare with the server owner's name.
        try {
            String owner = server.method_2974();
            // Names compare case-insensitively, so "host" matches an owner named "Host".
            if (owner != null && username.equalsIgnoreCase(owner)) return true;
        } catch (Throwable ignored) {
        }
        // Compare with the local client session's name.
        try {
            // An owner lookup that throws is swallowed so this session check still runs, and any
            // exception here counts as not the owner.
            if (!Services.PLATFORM.isClient()) return false;
            if (class_1600.method_2965().method_5568() == null) return false;
            String sessionName = class_1600.method_2965().method_5568().method_5583();
            if (sessionName == null || !username.equalsIgnoreCase(sessionName)) return false;
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * UUID counterpart of {@link #isOwnerUsername}: true if {@code uuid} is the id of
     * the local client session's profile.
     */
    public static boolean isOwnerUuid(MinecraftServer server, UUID uuid) {
        if (server == null || uuid == null) return false;
        if (server.method_2983()) return false;
        try {
            if (!Services.PLATFORM.isClient()) return false;
            if (class_1600.method_2965().method_5568() == null) return false;
            // Only the session profile's id is compared; there is no UUID counterpart to the
            // method_2974() owner check.
            GameProfile gp = class_1600.method_2965().method_5568().method_6669();
            if (gp == null || !uuid.equals(gp.getId())) return false;
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    // ---- Login hooks ----

    /**
     * Offline-Mode guard: disconnects a login that uses the host's username.
     * Returns true if the login was refused.
     */
    public static boolean preventHostImpersonation(Object loginListener,
                                                   class_1957 networkManager,
                                                   GameProfile requestedProfile,
                                                   Consumer<String> disconnectFn) {
        if (!Config.INSTANCE.offlineMode.value()) return false;
        // The guard is skipped when networkManager.method_7402() is true.
        if (networkManager == null || networkManager.method_7402()) return false;
        MinecraftServer server = findServer(loginListener);
        // A null profile yields a null name, which isOwnerUsername rejects, so the login goes on.
        String username = requestedProfile != null ? requestedProfile.getName() : null;
        if (!isOwnerUsername(server, username)) return false;
        disconnectFn.accept(HOST_IMPERSONATION_MSG);
        // True signals that the disconnect callback was already invoked.
        return true;
    }

    /**
     * UUID Fixer: assigns a resolved UUID to an incomplete offline profile while the
     * login is in {@code READY_TO_ACCEPT}. Cached names are applied at once; otherwise
     * the login is held in {@code AUTHENTICATING} while the name is resolved
     * asynchronously (falling back to the offline UUID), and the profile is applied on
     * the server thread before returning to {@code READY_TO_ACCEPT}.
     */
    public static void resolveOfflineUuidTail(Object loginListener,
                                              class_1957 networkManager,
                                              Consumer<String> disconnectFn) {
        if (loginListener == null || networkManager == null) return;
        if (!Config.INSTANCE.offlineMode.value()) return;
        if (!Config.INSTANCE.uuidFixer.value() || networkManager.method_7402()) return;
        // Only act in the idle READY_TO_ACCEPT state.
        if (!"READY_TO_ACCEPT".equals(getStateName(loginListener))) return;
        final MinecraftServer server = findServer(loginListener);
        if (server == null) return;
        try {
            // Reflection failures anywhere in this block are caught and logged at the end, leaving
            // the profile and state unchanged.
            final Field gpField = findGameProfileField(loginListener.getClass());
            if (gpField == null) return;
            Object raw = gpField.get(loginListener);
            if (!(raw instanceof GameProfile)) return;
            GameProfile profile = (GameProfile) raw;
            // Completed profiles are left untouched.
            if (profile.isComplete()) return;
            final String username = profile.getName();
            if (username == null || username.isEmpty()) return;

            UUID cached = UuidFixer.getCachedSync(username);
            // Example: if the cache maps the name to a UUID, the field receives a new GameProfile
            // with that UUID and the same name, and the state stays READY_TO_ACCEPT.
            if (cached != null) {
                // Refuse the host's own UUID before assigning it.
                if (isOwnerUuid(server, cached)) {
                    disconnectFn.accept(HOST_IMPERSONATION_MSG);
                    return;
                }
                gpField.set(loginListener, new GameProfile(cached, username));
                return;
            }

            // Slow path: hold the login in AUTHENTICATING, resolve off-thread, then apply
            // the profile and advance the state on the server thread.
            if (!setStateByName(loginListener, "AUTHENTICATING")) return;
            UuidFixer.resolveAsync(username).whenComplete((uuid, err) -> {
                // Errors from resolveAsync are not logged; a failure or a null result falls back
                // to UuidFixer.offlineUuid(username).
                final UUID resolvedFinal = uuid != null ? uuid : UuidFixer.offlineUuid(username);
                server.method_6635(new Runnable() {
                    @Override
                    public void run() {
                        if (!networkManager.method_7403()) return; // connection already closed
                        // Checked here because the resolved UUID was not yet known when
                        // preventHostImpersonation compared only the name.
                        if (isOwnerUuid(server, resolvedFinal)) {
                            disconnectFn.accept(HOST_IMPERSONATION_MSG);
                            return;
                        }
                        // A failed set is logged, but the state still returns to READY_TO_ACCEPT,
                        // so the login goes on with the original incomplete profile.
                        try {
                            gpField.set(loginListener, new GameProfile(resolvedFinal, username));
                        } catch (Throwable t) {
                            E4mcClient.LOGGER.warn("e4all: failed to apply resolved UUID for {}", username, t);
                        }
                        // After a successful set the profile is complete, so a later call in
                        // READY_TO_ACCEPT leaves it at the isComplete check.
                        setStateByName(loginListener, "READY_TO_ACCEPT");
                    }
                });
            });
        } catch (Throwable t) {
            E4mcClient.LOGGER.warn("e4all: UUID Fixer login hook failed", t);
        }
    }

    // ---- Reflection helpers for the login listener ----

    private static MinecraftServer findServer(Object listener) {
        try {
            // Only fields declared on the listener's own class are searched; inherited fields are
            // not.
            for (Field f : listener.getClass().getDeclaredFields()) {
                if (MinecraftServer.class.isAssignableFrom(f.getType())) {
                    f.setAccessible(true);
                    Object v = f.get(listener);
                    if (v instanceof MinecraftServer) return (MinecraftServer) v;
                }
            }
        } catch (Throwable ignored) {
        }
        // Falls back to MinecraftServer.method_2970() when no non-null server field is found or
        // reflection throws.
        return MinecraftServer.method_2970();
    }

    private static Field findStateField(Class<?> cls) {
        for (Field f : cls.getDeclaredFields()) {
            // The first enum-typed field in getDeclaredFields order is taken as the login state.
            if (f.getType().isEnum()) {
                f.setAccessible(true);
                return f;
            }
        }
        return null;
    }

    private static Field findGameProfileField(Class<?> cls) {
        for (Field f : cls.getDeclaredFields()) {
            // Exact type match, so a field declared as a GameProfile subclass is not found.
            if (f.getType() == GameProfile.class) {
                f.setAccessible(true);
                return f;
            }
        }
        return null;
    }

    private static String getStateName(Object listener) {
        try {
            Field f = findStateField(listener.getClass());
            if (f == null) return null;
            Object val = f.get(listener);
            // A null or non-enum value gives null, which fails the READY_TO_ACCEPT comparison.
            return val instanceof Enum ? ((Enum<?>) val).name() : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static boolean setStateByName(Object listener, String stateName) {
        try {
            Field f = findStateField(listener.getClass());
            if (f == null) return false;
            // Constants are matched by name(), so the login state enum is never named at compile
            // time.
            Object[] constants = f.getType().getEnumConstants();
            if (constants == null) return false;
            for (Object c : constants) {
                if (c instanceof Enum && stateName.equals(((Enum<?>) c).name())) {
                    f.set(listener, c);
                    return true;
                }
            }
        } catch (Throwable t) {
            E4mcClient.LOGGER.warn("e4all: failed setting login state {}", stateName, t);
        }
        // Reached without logging when no constant has the requested name.
        return false;
    }
}
