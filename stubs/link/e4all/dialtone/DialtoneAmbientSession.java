/*
 * Replacement for the maker's DialtoneAmbientSession: nothing starts an ambient session without the
 * P2P native library, so there is nothing to stop.
 */
package link.e4all.dialtone;

public enum DialtoneAmbientSession {
    INSTANCE;

    public void stop() {
    }
}
