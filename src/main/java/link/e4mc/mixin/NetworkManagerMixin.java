/*
 * Gives the game's connection the Dialtone extensions: its keying material comes from its channel.
 */
package link.e4mc.mixin;

import io.netty.channel.Channel;

import link.e4all.DialtoneConnectionExtensions;
import link.e4all.natives.DesktopNatives;

import net.minecraft.class_1957;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(class_1957.class)
public class NetworkManagerMixin implements DialtoneConnectionExtensions {
    @Shadow
    private Channel channel;

    @Override
    public byte[] e4mc$exportKeyingMaterial(byte[] label, byte[] context, int length) {
        return DesktopNatives.exportKeyingMaterial(this.channel, label, context, length);
    }
}
