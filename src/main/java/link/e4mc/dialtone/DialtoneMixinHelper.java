/*
 * Connects the game's networking hooks to Dialtone peer-to-peer connections. resolveDialtoneHost
 * runs during name resolution. It records the resolved ticket target as the pending target and
 * returns either a loopback placeholder or a real address. handleHijackedConnect receives a
 * pending target, loads the native library and connects to a DialtoneAddress, optionally falling
 * back to the relay. exportKeyingMaterialDigest supplies the login hash for Dialtone connections,
 * and sanitizeDisconnectReason rewrites raw exception text in disconnect messages.
 */
package link.e4mc.dialtone;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;
import io.netty.channel.EventLoopGroup;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

import link.e4all.DialtoneConnectionExtensions;
import link.e4all.dialtone.DialtoneAddress;
import link.e4all.dialtone.DialtoneConnectHelper;
import link.e4all.dialtone.DialtoneTicketResolver;
import link.e4all.natives.DesktopNatives;
import link.e4mc.Config;
import link.e4mc.E4mcClient;

import net.minecraft.class_1957;
import net.minecraft.class_1982;
import net.minecraft.class_1989;

public final class DialtoneMixinHelper {
    private DialtoneMixinHelper() {}

    /**
     * Resolve receives the host and port plus two values from Config: whether Dialtone play is
     * enabled and the invite code service URL. Its result is stored with setPendingTarget before
     * any branch, null included, so the later connect step sees the outcome of this lookup.
     */
    public static InetAddress resolveDialtoneHost(String host, int port) throws UnknownHostException {
        DialtoneTicketResolver.PendingTarget target = DialtoneTicketResolver.resolve(host, port, Config.INSTANCE.dialtonePlayerEnabled.value(), Config.INSTANCE.inviteCodeServiceUrl.value());
        DialtoneTicketResolver.setPendingTarget(target);
        // There are three cases. A target without a relay fallback gets the placeholder. No
        // target, for something shaped like a ticket or short code, fails resolution. Anything
        // else, including a target that has a relay fallback, resolves normally so that the relay
        // address is known.
        if (target != null && !target.hasRelayFallback) {
            // Placeholder address; the real connection goes through the pending Dialtone target
            return InetAddress.getByAddress(host, new byte[]{127, 0, 0, 1});
        } else if (target == null && DialtoneTicketResolver.isDirectTicketOrShortCode(host)) {
            throw new UnknownHostException("Could not resolve invite code or P2P address: " + host);
        } else {
            return InetAddress.getByName(host);
        }
    }

    /**
     * If the native library cannot load, the user is told in chat. A fresh Bootstrap with the
     * original setup is used only when the target has a relay fallback and the channel class,
     * group and handler are all non-null. Otherwise a registered channel's failed future carries
     * the error back to the caller.
     */
    public static ChannelFuture handleHijackedConnect(DialtoneTicketResolver.PendingTarget pending, Bootstrap instance, InetAddress inetHost, int inetPort, Class<?> originalChannelClass, EventLoopGroup originalGroup, ChannelHandler originalHandler, class_1957 conn) {
        if (!DesktopNatives.ensureIrohLoaded()) {
            String err = DesktopNatives.lastError();
            E4mcClient.LOGGER.warn("e4all: P2P native failed to load during join: {}", err);
            E4mcClient.sendClientMessage(new class_1989("§c[e4all]§r P2P native library could not be loaded (" + err + ")."));
            if (pending.hasRelayFallback && originalChannelClass != null && originalGroup != null && originalHandler != null) {
                // Fall back to a plain connection through the relay
                return ((Bootstrap) new Bootstrap().group(originalGroup).channel((Class) originalChannelClass)).handler(originalHandler).connect(new InetSocketAddress(inetHost, inetPort));
            }
            Channel ch = instance.register().channel();
            return ch.newFailedFuture(new UnsupportedOperationException("e4all P2P native library failed to load: " + err));
        }
        E4mcClient.LOGGER.info("e4all: Dialtone ticket found; attempting direct game connection");
        // The Bootstrap connects to a DialtoneAddress wrapping the ticket instead of an IP
        // address. Without a relay fallback, this future is the final result.
        ChannelFuture directFuture = instance.connect(new DialtoneAddress(pending.ticket));
        if (!pending.hasRelayFallback) {
            return directFuture;
        }
        // withRelayFallback receives the relay address built from inetHost and inetPort, the
        // original channel setup, and a callback that posts the relay notice in chat.
        return DialtoneConnectHelper.withRelayFallback(directFuture, new InetSocketAddress(inetHost, inetPort), (Class) originalChannelClass, originalGroup, originalHandler, conn, () -> E4mcClient.sendClientMessage(new class_1989("§6[e4all]§r Direct connection unavailable - joining through the relay instead.")));
    }

    // Derives the server id hash from the connection's keying material instead of the RSA key exchange
    public static byte[] exportKeyingMaterialDigest(class_1957 networkManager) {
        // The cast requires the connection object to implement DialtoneConnectionExtensions. The
        // call passes the fixed label bytes, an empty context and a length of 20, the same size as
        // the SHA-1 digest the vanilla hash produces. Both ends call this helper on their own side
        // of the connection.
        return ((DialtoneConnectionExtensions) networkManager).e4mc$exportKeyingMaterial("EXPERIMENTAL mojang authentication".getBytes(StandardCharsets.UTF_8), new byte[0], 20);
    }

    /**
     * A null reason, or text naming none of these exceptions, passes through unchanged.
     */
    public static class_1982 sanitizeDisconnectReason(class_1982 reason) {
        if (reason != null) {
            String text = reason.method_7471();
            if (text.contains("SocketException") || text.contains("IOException") || text.contains("NativeException") || text.contains("CompletionException")) {
                // Keep only the part after the last ':' of the raw exception text
                String detail = text.substring(text.lastIndexOf(':') + 1).trim();
                // If nothing follows the colon, or there is no colon and the trimmed text equals
                // the whole text, the full text is kept. For example, "java.io.IOException:
                // Connection reset" becomes "Connection reset", while "IOException:" stays as it
                // is.
                if (detail.isEmpty() || detail.equals(text)) {
                    detail = text;
                }
                E4mcClient.LOGGER.warn("e4all: replaced raw IO disconnect reason '{}' with a friendly message", text);
                return new class_1989("e4all: Connection lost (" + detail + ").");
            }
        }
        return reason;
    }
}
