/*
 * Passes the reason shown on the disconnected screen through sanitizeDisconnectReason.
 */
package link.e4mc.mixin;

import link.e4mc.dialtone.DialtoneMixinHelper;

import net.minecraft.class_1982;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The target class is named as a string, not by a class reference.
 */
@Mixin(targets = {"net.minecraft.client.gui.GuiDisconnected"})
public class GuiDisconnectedMixin {
    @Shadow
    private class_1982 message;

    // Injecting at RETURN runs after the constructor has stored the reason, so the replacement is
    // what the screen keeps.
    @Inject(method = {"<init>"}, at = {@At("RETURN")})
    private void e4all$sanitizeReason(CallbackInfo ci) {
        // As DialtoneTest shows, raw exception text becomes an "e4all: Connection lost (...)"
        // line, while other reasons are returned unchanged.
        this.message = DialtoneMixinHelper.sanitizeDisconnectReason(this.message);
    }
}
