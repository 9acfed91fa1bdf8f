/*
 * Stops hosting the world of a server that stops.
 */
package link.e4mc.mixin;

import link.e4mc.E4mcClient;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MinecraftServer.class)
public class MinecraftServerMixin {
    /**
     * At HEAD the session is stopped before any of stopServer's own steps run.
     */
    @Inject(method = {"stopServer"}, at = {@At("HEAD")})
    private void e4all$stopHostSession(CallbackInfo ci) {
        // The cast through Object is needed because the mixin class is not a MinecraftServer
        // subtype at compile time, and it passes the stopping server itself.
        E4mcClient.stopHostSessionForServer((MinecraftServer) (Object) this);
    }
}
