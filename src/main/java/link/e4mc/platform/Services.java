/*
 * Where the mod asks about the platform it runs on.
 */
package link.e4mc.platform;

public final class Services {
    public static final LoaderHelper AGNOS = new LoaderHelper();

    private Services() {}
}
