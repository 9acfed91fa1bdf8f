/*
 * Lets the server owner run the pardon command whatever the normal permission check says.
 */
package link.e4mc.mixin;

import net.minecraft.class_1061;
import net.minecraft.class_760;
import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_760.class)
public class CommandPardonPlayerMixin {
    /**
     * The injection sits at HEAD and is cancellable, so a match returns true before the original
     * check runs. The owner is found by comparing the sender's method_2518() with method_2974() of
     * the running server, and every other sender falls through to the normal logic.
     */
    @Inject(method = "canCommandSenderUseCommand", at = @At("HEAD"), cancellable = true)
    public void onCheckPermission(class_1061 sender, CallbackInfoReturnable<Boolean> cir) {
        // The server owner may always use this command
        if (sender.method_2518().equals(MinecraftServer.method_2970().method_2974())) {
            cir.setReturnValue(true);
            cir.cancel();
        }
    }
}
