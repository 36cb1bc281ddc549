/*
 * Checks that MD5 can be reused: after reset, hashing "abc" must give the standard MD5 digest of
 * "abc" in lower-case hex, with nothing left over from the earlier input.
 */
package com.solnetro.conference.connection.signaling.util;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class MD5Test {

    @Test
    void resetStartsAFreshLowerCaseDigest() {
        MD5 md5 = new MD5();
        md5.update("something else".getBytes());
        md5.getHashString();
        md5.reset();
        md5.update("abc".getBytes());
        assertEquals("900150983cd24fb0d6963f7d28e17f72", md5.getHashString());
    }
}
