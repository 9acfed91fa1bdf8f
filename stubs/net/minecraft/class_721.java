// Stand-in for the game's C01PacketEncryptionResponse.
package net.minecraft;

import java.security.PrivateKey;

import javax.crypto.SecretKey;

public class class_721 {
    public byte[] method_1936(PrivateKey key) {
        return null;
    }

    public SecretKey method_8060(PrivateKey key) {
        return null;
    }
}
