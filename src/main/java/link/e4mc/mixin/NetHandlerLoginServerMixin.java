/*
 * Adjusts the server side of login. At the start of processLoginStart a helper may reject the
 * player and stop the method, and at its end another helper handles offline UUIDs. The online-mode
 * check is forced off by the offline setting and forced on for Dialtone connections. For Dialtone,
 * processEncryptionResponse then skips decrypting the verify token, the token comparison, decoding
 * the secret key and enabling encryption.
 */
package link.e4mc.mixin;

import java.security.PrivateKey;
import java.util.Arrays;

import javax.crypto.SecretKey;

import link.e4all.dialtone.DialtoneAddress;
import link.e4mc.Config;
import link.e4mc.LoginUuidFixHelper;

import net.minecraft.class_1957;
import net.minecraft.class_2077;
import net.minecraft.class_2112;
import net.minecraft.class_721;
import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_2112.class)
public class NetHandlerLoginServerMixin {
    @Shadow
    @Final
    public class_1957 field_8951;

    @Inject(method = {"processLoginStart"}, at = {@At("HEAD")}, cancellable = true)
    private void e4all$preventHostImpersonation(class_2077 packet, CallbackInfo ci) {
        // The helper receives this handler, its connection, method_8059() of the packet and a
        // callback that calls method_8172 on this handler with a reason. A true result cancels the
        // rest of processLoginStart.
        if (LoginUuidFixHelper.preventHostImpersonation(this, this.field_8951, packet.method_8059(), reason -> ((class_2112) (Object) this).method_8172(reason))) {
            ci.cancel();
        }
    }

    @Inject(method = {"processLoginStart"}, at = {@At("TAIL")})
    private void e4all$resolveOfflineUuidTail(class_2077 packet, CallbackInfo ci) {
        // This runs after the original body, so it sees whatever processLoginStart has set up; it
        // gets the same method_8172 callback.
        LoginUuidFixHelper.resolveOfflineUuidTail(this, this.field_8951, reason -> ((class_2112) (Object) this).method_8172(reason));
    }

    @Redirect(method = {"processLoginStart"}, at = @At(value = "INVOKE", target = "Lnet/minecraft/server/MinecraftServer;isServerInOnlineMode()Z"))
    private boolean e4all$redirectIsOnlineMode(MinecraftServer instance) {
        // Order matters here. The offline setting wins for every connection, Dialtone included;
        // only when it is off are Dialtone connections forced into the online path, where their
        // hash comes from keying material.
        if (Config.INSTANCE.offlineMode.value()) {
            return false;
        }
        if (this.field_8951.method_7400() instanceof DialtoneAddress) {
            return true;
        }
        return instance.method_2984();
    }

    @Redirect(method = {"processEncryptionResponse"}, at = @At(value = "INVOKE", target = "Lnet/minecraft/network/login/client/C01PacketEncryptionResponse;getVerifyToken(Ljava/security/PrivateKey;)[B"))
    private byte[] e4all$skipVerifyTokenForDialtone(class_721 instance, PrivateKey privateKey) {
        if (this.field_8951.method_7400() instanceof DialtoneAddress) {
            // No private-key decryption happens for Dialtone. The redirected Arrays.equals below
            // returns true for these connections, so this empty array never decides the outcome.
            return new byte[0];
        }
        return instance.method_1936(privateKey);
    }

    @Redirect(method = {"processEncryptionResponse"}, at = @At(value = "INVOKE", target = "Ljava/util/Arrays;equals([B[B)Z", remap = false))
    private boolean e4all$skipNonceCheckForDialtone(byte[] lhs, byte[] rhs) {
        if (this.field_8951.method_7400() instanceof DialtoneAddress) {
            return true;
        }
        return Arrays.equals(lhs, rhs);
    }

    @Redirect(method = {"processEncryptionResponse"}, at = @At(value = "INVOKE", target = "Lnet/minecraft/network/login/client/C01PacketEncryptionResponse;getSecretKey(Ljava/security/PrivateKey;)Ljavax/crypto/SecretKey;"))
    private SecretKey e4all$skipGetSecretKeyForDialtone(class_721 instance, PrivateKey privateKey) {
        if (this.field_8951.method_7400() instanceof DialtoneAddress) {
            // No secret key is decoded for Dialtone, and the enableEncryption redirect below
            // returns before using the null for these connections.
            return null;
        }
        return instance.method_8060(privateKey);
    }

    @Redirect(method = {"processEncryptionResponse"}, at = @At(value = "INVOKE", target = "Lnet/minecraft/network/NetworkManager;enableEncryption(Ljavax/crypto/SecretKey;)V"))
    private void e4all$skipEnableEncryptionForDialtone(class_1957 instance, SecretKey secretKey) {
        if (this.field_8951.method_7400() instanceof DialtoneAddress) {
            return;
        }
        // A null key is never passed on to method_7399.
        if (secretKey != null) {
            instance.method_7399(secretKey);
        }
    }
}
