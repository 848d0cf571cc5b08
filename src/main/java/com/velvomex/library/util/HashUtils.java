/*
 * Digests for the container checksum in .md5Sums.
 */
package com.velvomex.library.util;

import org.apache.commons.codec.digest.DigestUtils;

public class HashUtils {

    /**
     * The lowercase hex MD5 digest of the text's UTF-8 bytes.
     */
    public static String md5(String text) {
        return DigestUtils.md5Hex(text);
    }
}
