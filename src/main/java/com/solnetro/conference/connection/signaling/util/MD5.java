/*
 * Wraps one MD5 MessageDigest: callers feed bytes with update and then read the lower-case hex
 * digest, and reading it also resets the digest so the next hash starts empty.
 */
package com.solnetro.conference.connection.signaling.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * MD5 digest for the challenge response, as a lower-case hex string.
 */
public class MD5 {
    private final MessageDigest digest;

    public MD5() {
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this checked exception is not expected and
            // is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    public void reset() {
        digest.reset();
    }

    public void update(byte[] bytes) {
        digest.update(bytes);
    }

    public String getHashString() {
        return HexFormat.of().formatHex(digest.digest());
    }
}
