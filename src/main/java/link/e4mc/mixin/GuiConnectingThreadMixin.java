/*
 * Hooks the background connect thread of the connecting screen. The constructor injection records
 * the port, and the redirected getByName call in run passes host and port to resolveDialtoneHost,
 * which records a pending Dialtone target. The RETURN injection clears that target when run ends,
 * so a later connection does not pick it up.
 */
package link.e4mc.mixin;

import java.net.InetAddress;
import java.net.UnknownHostException;

import link.e4all.dialtone.DialtoneTicketResolver;
import link.e4mc.dialtone.DialtoneMixinHelper;

import net.minecraft.class_472;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = {"net.minecraft.client.multiplayer.GuiConnecting$1"})
public class GuiConnectingThreadMixin {
    // Holds 25565 until the constructor hook overwrites it. It is kept here because the resolver
    // needs the port, while getByName receives only the host.
    @Unique
    private int e4all$port = 25565;

    @Inject(method = {"<init>"}, at = {@At("RETURN")})
    private void e4all$capturePort(class_472 screen, String threadName, String hostname, int port, CallbackInfo ci) {
        e4all$port = port;
    }

    @Redirect(method = {"run"}, remap = false, at = @At(value = "INVOKE", target = "Ljava/net/InetAddress;getByName(Ljava/lang/String;)Ljava/net/InetAddress;", remap = false))
    private InetAddress e4all$resolveDialtoneHost(String host) throws UnknownHostException {
        return DialtoneMixinHelper.resolveDialtoneHost(host, e4all$port);
    }

    @Inject(method = {"run"}, at = {@At("RETURN")}, remap = false)
    private void e4all$cleanupPendingTarget(CallbackInfo ci) {
        DialtoneTicketResolver.clearPendingTarget();
    }
}
