/*
 * When the integrated server opens to LAN, hosts the world through the relay with the LAN
 * listener's child handler and event loop group, so relayed players get the game's own pipeline.
 */
package link.e4mc.mixin;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;

import link.e4mc.E4mcClient;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(targets = {"net.minecraft.network.NetworkSystem"})
public class NetworkSystemMixin {
    @Shadow
    @Final
    private MinecraftServer mcServer;

    @Redirect(method = {"addLanEndpoint"}, at = @At(value = "INVOKE", target = "Lio/netty/bootstrap/ServerBootstrap;bind()Lio/netty/channel/ChannelFuture;", remap = false))
    private ChannelFuture e4all$startHostSession(ServerBootstrap bootstrap) {
        ChannelFuture bound = bootstrap.bind();
        E4mcClient.startHostSession(bootstrap.config().childHandler(), bootstrap.config().group(), this.mcServer);
        return bound;
    }
}
