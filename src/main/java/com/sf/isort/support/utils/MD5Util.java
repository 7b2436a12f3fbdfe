/*
 * Computes a file's MD5 as 32 lowercase hex digits.
 */
package com.sf.isort.support.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {

    public static String getFileMD5String(File file) {
        try (DigestInputStream in = new DigestInputStream(new FileInputStream(file), MessageDigest.getInstance("MD5"))) {
            // Reading the whole stream through DigestInputStream feeds every byte to the digest;
            // the bytes themselves are discarded.
            in.transferTo(OutputStream.nullOutputStream());
            // BigInteger drops leading zero bytes, so %032x pads them back; a digest that starts
            // 0x0f prints as "0f…" and not "f…".
            return String.format("%032x", new BigInteger(1, in.getMessageDigest().digest()));
        } catch (IOException | NoSuchAlgorithmException e) {
            // Read and algorithm failures surface unchecked, so callers get no checked exception.
            throw new IllegalStateException(e);
        }
    }
}
