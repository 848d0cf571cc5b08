/*
 * Digests for the container checksum in .md5Sums, and the salted password hash that the
 * properties-based Stash stores.
 */
package com.velvomex.library.util;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

public class HashUtils {

    /**
     * The lowercase hex MD5 digest of the text's UTF-8 bytes.
     */
    public static String md5(String text) {
        return DigestUtils.md5Hex(text);
    }

    /**
     * PBKDF2WithHmacSHA1 over the password with a random 16-byte salt and 65536 iterations, as
     * lowercase hex salt, a colon and the 256-bit hash.
     */
    public static String saltedHash(String password) throws IOException {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 65536, 256);
            byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
            return Hex.encodeHexString(salt) + ":" + Hex.encodeHexString(hash);
        } catch (GeneralSecurityException e) {
            throw new IOException("Can`t hash password.", e);
        }
    }
}
