/*
 * Changes how the client handles the login encryption request when the connection's method_7400()
 * is a DialtoneAddress. The server public key becomes null, and the server id hash comes from
 * exported keying material instead of the usual hash of server id, public key and secret key.
 * Every other connection keeps the original calls.
 */
package link.e4mc.mixin;

import java.security.PublicKey;

import javax.crypto.SecretKey;

import link.e4all.dialtone.DialtoneAddress;
import link.e4mc.dialtone.DialtoneMixinHelper;

import net.minecraft.class_1843;
import net.minecraft.class_1957;
import net.minecraft.class_710;
import net.minecraft.class_826;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(class_1843.class)
public class NetHandlerLoginClientMixin {
    @Shadow
    @Final
    private class_1957 field_7907;

    /**
     * For Dialtone connections this null is what the rest of handleEncryptionRequest sees in place
     * of the packet's key.
     */
    @Redirect(method = {"handleEncryptionRequest"}, at = @At(value = "INVOKE", target = "Lnet/minecraft/network/login/server/S01PacketEncryptionRequest;getPublicKey()Ljava/security/PublicKey;"))
    private PublicKey e4all$skipPublicKeyForDialtone(class_710 instance) {
        if (this.field_7907.method_7400() instanceof DialtoneAddress) {
            return null;
        }
        return instance.method_1931();
    }

    /**
     * The server side makes the same substitution with the same helper, so the hash sent for
     * authentication matches on both ends of a Dialtone connection.
     */
    @Redirect(method = {"handleEncryptionRequest"}, at = @At(value = "INVOKE", target = "Lnet/minecraft/util/CryptManager;getServerIdHash(Ljava/lang/String;Ljava/security/PublicKey;Ljavax/crypto/SecretKey;)[B"))
    private byte[] e4all$exportKeyingMaterialDigest(String serverId, PublicKey publicKey, SecretKey secretKey) {
        if (this.field_7907.method_7400() instanceof DialtoneAddress) {
            return DialtoneMixinHelper.exportKeyingMaterialDigest(this.field_7907);
        }
        // This is the replaced call, made with its original arguments.
        return class_826.method_2283(serverId, publicKey, secretKey);
    }
}
