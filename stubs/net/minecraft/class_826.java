// Stand-in for the game's CryptManager.
package net.minecraft;

import java.security.PublicKey;

import javax.crypto.SecretKey;

public class class_826 {
    public static byte[] method_2283(String serverId, PublicKey publicKey, SecretKey secretKey) {
        return null;
    }
}
