/*
 * Adds an online-mode toggle button to the share-to-LAN screen. The button is appended after the
 * screen builds its own list. Its clicks are caught in actionPerformed, which cycles the state
 * held in Config and then reloads the label from Config.
 */
package link.e4mc.mixin;

import link.e4mc.Config;

import net.minecraft.class_356;
import net.minecraft.class_388;
import net.minecraft.class_393;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_393.class)
public abstract class GuiShareToLanMixin extends class_388 {
    /**
     * This id is how actionPerformed recognises the button, so it must differ from every id the
     * screen already uses.
     */
    private static final int E4ALL_ONLINE_MODE_BUTTON = 41042;

    @Inject(method = "initGui", at = @At("TAIL"))
    private void e4all$addOnlineModeButton(CallbackInfo ci) {
        // The button is 200 wide and 20 high: x is half of field_1230 minus 100, and y is a
        // quarter of field_1231 plus 72.
        this.field_1232.add(new class_356(E4ALL_ONLINE_MODE_BUTTON, this.field_1230 / 2 - 100, this.field_1231 / 4 + 72, 200, 20, e4all$label()));
    }

    @Inject(method = "actionPerformed", at = @At("HEAD"))
    private void e4all$toggleOnlineMode(class_356 button, CallbackInfo ci) {
        // The injection is at HEAD and does not cancel, so the screen's own handler still runs for
        // this button afterwards.
        if (button.field_1054 == E4ALL_ONLINE_MODE_BUTTON) {
            Config.cycleOnlineModeState();
            button.field_1053 = e4all$label();
        }
    }

    private static String e4all$label() {
        return Config.onlineModeButtonLabel();
    }
}
