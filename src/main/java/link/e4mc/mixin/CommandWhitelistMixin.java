/*
 * Gives the server owner the whitelist command by overriding method_3278, the permission check
 * inherited from class_955.
 */
package link.e4mc.mixin;

import net.minecraft.class_1061;
import net.minecraft.class_768;
import net.minecraft.class_955;
import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(class_768.class)
public abstract class CommandWhitelistMixin extends class_955 {
    @Override
    public boolean method_3278(class_1061 sender) {
        // The server owner may always use this command
        if (sender.method_2518().equals(MinecraftServer.method_2970().method_2974())) {
            return true;
        }
        // Anyone who is not the owner gets the parent check's result unchanged.
        return super.method_3278(sender);
    }
}
