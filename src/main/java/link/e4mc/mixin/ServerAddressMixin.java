/*
 * Keeps ticket-style addresses intact when the client parses a server address string. The SRV
 * lookup in fromString is redirected so that tickets and short codes skip it. getIP returns the
 * raw string for values starting with v1_, so those skip the original conversion.
 */
package link.e4mc.mixin;

import link.e4all.dialtone.DialtoneTicketResolver;

import net.minecraft.class_484;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_484.class)
public abstract class ServerAddressMixin {
    @Shadow
    @Final
    private String field_1684;

    /**
     * This shadow lets the redirect call the original lookup; Mixin replaces its body, so the
     * throw never runs.
     */
    @Shadow
    private static String[] method_1267(String host) {
        throw new AssertionError();
    }

    @Redirect(method = {"fromString"}, at = @At(value = "INVOKE", target = "Lnet/minecraft/client/multiplayer/ServerAddress;getServerAddress(Ljava/lang/String;)[Ljava/lang/String;"))
    private static String[] e4all$skipSrvForTickets(String host) {
        // Tickets and short codes are not DNS names, so skip the SRV lookup
        if (DialtoneTicketResolver.isDirectTicketOrShortCode(host)) {
            // The array has the original host-and-port shape with port 25565, so fromString keeps
            // the ticket unchanged as the host.
            return new String[]{host, Integer.toString(25565)};
        }
        return method_1267(host);
    }

    @Inject(method = {"getIP"}, at = {@At("HEAD")}, cancellable = true)
    private void e4all$skipIdnForDialtoneTickets(CallbackInfoReturnable<String> cir) {
        // Only the v1_ prefix is checked here, not isDirectTicketOrShortCode. Short codes without
        // the prefix, and a null field_1684, still go through the original getIP.
        if (this.field_1684 != null && this.field_1684.startsWith("v1_")) {
            cir.setReturnValue(this.field_1684);
        }
    }
}
