// Stand-in for the game's S01PacketEncryptionRequest.
package net.minecraft;

import java.security.PublicKey;

public class class_710 {
    public PublicKey method_1931() {
        return null;
    }
}
