/*
 * Answers the platform questions over the loader's API.
 */
package link.e4mc.platform;

import java.nio.file.Path;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;

public final class LoaderHelper {
    /**
     * The loader's config directory, which Config joins with the mod's properties file name.
     */
    public Path configDir() {
        return FabricLoader.getInstance().getConfigDir();
    }

    /**
     * This is false in a server environment, which LoginTest uses to check that client messages
     * are dropped.
     */
    public boolean isClient() {
        return FabricLoader.getInstance().getEnvironmentType() == EnvType.CLIENT;
    }
}
