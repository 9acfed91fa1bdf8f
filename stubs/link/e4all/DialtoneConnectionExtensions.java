/*
 * Replacement for the maker's DialtoneConnectionExtensions: what a game connection adds for Dialtone.
 */
package link.e4all;

public interface DialtoneConnectionExtensions {
    byte[] e4mc$exportKeyingMaterial(byte[] label, byte[] context, int length);
}
