/*
 * Hooks the anonymous thread class nested in the server login handler. The constructor injection
 * keeps the enclosing handler. The redirected hash call in run then checks through it whether the
 * login connection is a DialtoneAddress, and if so it takes the exported keying material digest.
 */
package link.e4mc.mixin;

import java.security.PublicKey;

import javax.crypto.SecretKey;

import link.e4all.dialtone.DialtoneAddress;
import link.e4mc.dialtone.DialtoneMixinHelper;

import net.minecraft.class_2112;
import net.minecraft.class_826;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = {"net.minecraft.server.network.NetHandlerLoginServer$2"})
public class NetHandlerLoginServerThreadMixin {
    // Only the constructor hook sets this; while it is null, the vanilla hash is used.
    @Unique
    private class_2112 e4all$outer;

    @Inject(method = {"<init>"}, at = {@At("RETURN")})
    private void e4all$captureOuter(class_2112 outer, String threadName, CallbackInfo ci) {
        this.e4all$outer = outer;
    }

    @Redirect(method = {"run"}, at = @At(value = "INVOKE", target = "Lnet/minecraft/util/CryptManager;getServerIdHash(Ljava/lang/String;Ljava/security/PublicKey;Ljavax/crypto/SecretKey;)[B"))
    private byte[] e4all$exportKeyingMaterialDigest(String serverId, PublicKey publicKey, SecretKey secretKey) {
        // This is the server half of the hash substitution. It must produce the same bytes as the
        // client redirect, which calls the same helper on its own end of the connection.
        if (this.e4all$outer != null && this.e4all$outer.field_8951.method_7400() instanceof DialtoneAddress) {
            return DialtoneMixinHelper.exportKeyingMaterialDigest(this.e4all$outer.field_8951);
        }
        return class_826.method_2283(serverId, publicKey, secretKey);
    }
}
