/*
 * Hooks the client's connect. The new connection and the bootstrap's channel class are kept on
 * the connecting thread, and where that thread holds a pending Dialtone target the connect goes
 * through handleHijackedConnect instead of the plain connect.
 */
package link.e4mc.mixin;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;

import java.net.InetAddress;

import link.e4all.dialtone.DialtoneTicketResolver;
import link.e4mc.dialtone.DialtoneMixinHelper;

import net.minecraft.class_1957;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * createNetworkManagerAndConnect is static, so values captured earlier in a call are passed to the
 * later connect redirect through thread-locals, since that call runs on one thread.
 */
@Mixin(class_1957.class)
public class NetworkManagerConnectMixin {
    /**
     * The thread-local keeps the last value stored on that thread until the next connect from that
     * thread replaces it.
     */
    @Unique
    private static final ThreadLocal<class_1957> e4all$connection = new ThreadLocal<>();
    @Unique
    private static final ThreadLocal<Class<?>> e4all$channelClass = new ThreadLocal<>();

    /**
     * ordinal 0 selects the first class_1957 local, which is the new connection, when it is
     * stored.
     */
    @ModifyVariable(method = {"createNetworkManagerAndConnect"}, at = @At("STORE"), ordinal = 0)
    private static class_1957 e4all$keepConnection(class_1957 connection) {
        e4all$connection.set(connection);
        return connection;
    }

    /**
     * This records the channel class given to the bootstrap and returns it unchanged, so the plain
     * path behaves as before.
     */
    @ModifyArg(method = {"createNetworkManagerAndConnect"}, at = @At(value = "INVOKE", target = "Lio/netty/bootstrap/AbstractBootstrap;channel(Ljava/lang/Class;)Lio/netty/bootstrap/AbstractBootstrap;", remap = false))
    private static Class<?> e4all$keepChannelClass(Class<?> channelClass) {
        e4all$channelClass.set(channelClass);
        return channelClass;
    }

    /**
     * This runs after the store and channel() hooks in the same method, so both thread-locals
     * already hold this call's values.
     */
    @Redirect(method = {"createNetworkManagerAndConnect"}, at = @At(value = "INVOKE", target = "Lio/netty/bootstrap/Bootstrap;connect(Ljava/net/InetAddress;I)Lio/netty/channel/ChannelFuture;", remap = false))
    private static ChannelFuture e4all$connect(Bootstrap bootstrap, InetAddress host, int port) {
        // The pending target is per thread and is set by resolveDialtoneHost for tickets and short
        // codes; for ordinary host names it is null, as DialtoneTest checks.
        DialtoneTicketResolver.PendingTarget pending = DialtoneTicketResolver.getPendingTarget();
        if (pending == null) {
            // With no pending target the connect is exactly the game's own.
            return bootstrap.connect(host, port);
        }
        // The bootstrap's own group and handler are passed on, so a hijacked connect can build a
        // connection equivalent to the one the game would have made.
        return DialtoneMixinHelper.handleHijackedConnect(pending, bootstrap, host, port, e4all$channelClass.get(), bootstrap.config().group(), bootstrap.config().handler(), e4all$connection.get());
    }
}
