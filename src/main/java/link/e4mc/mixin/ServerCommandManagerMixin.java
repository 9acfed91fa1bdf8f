/*
 * Registers the mod's commands with the server's command manager once it is built.
 */
package link.e4mc.mixin;

import link.e4mc.E4mcClient;

import net.minecraft.class_955;
import net.minecraft.command.CommandHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Extending CommandHandler lets the injected code call registerCommand on the manager itself.
 */
@Mixin(targets = {"net.minecraft.command.ServerCommandManager"})
public abstract class ServerCommandManagerMixin extends CommandHandler {
    // At RETURN the constructor's own registrations are already done.
    @Inject(method = {"<init>"}, at = {@At("RETURN")})
    private void e4all$registerCommands(CallbackInfo ci) {
        // The list depends on restoreDedicatedCommands at the time the manager is built, for
        // example "ban ban-ip pardon whitelist e4mc" or just "e4mc", so a later config change
        // applies only to the next manager.
        for (class_955 command : E4mcClient.commands()) {
            this.registerCommand(command);
        }
    }
}
