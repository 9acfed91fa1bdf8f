/*
 * The loader's entry point for the mod.
 */
package link.e4mc;

import net.fabricmc.api.ModInitializer;

public class E4mcMod implements ModInitializer {
    @Override
    public void onInitialize() {
        E4mcClient.init();
    }
}
