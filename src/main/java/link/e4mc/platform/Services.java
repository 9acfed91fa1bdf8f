/*
 * Where the mod asks about the platform it runs on.
 */
package link.e4mc.platform;

public final class Services {
    public static final LoaderHelper PLATFORM = new LoaderHelper();

    private Services() {}
}
