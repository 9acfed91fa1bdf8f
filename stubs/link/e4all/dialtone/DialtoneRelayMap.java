/*
 * Replacement for the maker's DialtoneRelayMap: where the map of Dialtone relays is found.
 */
package link.e4all.dialtone;

public final class DialtoneRelayMap {
    private static volatile String url;

    private DialtoneRelayMap() {}

    public static void setUrl(String url) {
        DialtoneRelayMap.url = url;
    }
}
