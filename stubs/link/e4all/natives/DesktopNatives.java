/*
 * Small working replacement for the maker's DesktopNatives. prepare() sets where the P2P native
 * library lives and reports it when it is missing; ensureIrohLoaded() tries to load it from there.
 * No native library ships with this replacement, so the Dialtone channels that would export
 * keying material never exist here.
 */
package link.e4all.natives;

import io.netty.channel.Channel;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

public final class DesktopNatives {
    private static volatile Path library;
    private static volatile boolean loaded;
    private static volatile String lastError = "natives not prepared";

    private DesktopNatives() {}

    public static void prepare(Path dir, Consumer<String> messages) {
        library = dir.resolve("natives").resolve(System.mapLibraryName("e4all_iroh"));
        if (!Files.isRegularFile(library)) {
            messages.accept("§e[e4all]§r P2P native library not found at " + library + "; joining by ticket needs it.");
        }
    }

    public static synchronized boolean ensureIrohLoaded() {
        if (!loaded && library != null) {
            try {
                System.load(library.toAbsolutePath().toString());
                loaded = true;
            } catch (Throwable t) {
                lastError = t.toString();
            }
        }
        return loaded;
    }

    public static String lastError() {
        return lastError;
    }

    public static byte[] exportKeyingMaterial(Channel channel, byte[] label, byte[] context, int length) {
        throw new UnsupportedOperationException("keying material needs a Dialtone channel of the P2P native library, not " + channel);
    }
}
