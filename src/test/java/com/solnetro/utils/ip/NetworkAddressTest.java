/*
 * Checks that NetworkAddress.update reads back its own toString text, both the host and the
 * changed port. It also checks that text without a port, or with a port that is not a number,
 * leaves the address invalid.
 */
package com.solnetro.utils.ip;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class NetworkAddressTest {

    @Test
    void toStringIsReadBackByUpdate() {
        NetworkAddress address = new NetworkAddress("127.0.0.1", 4141);
        // The port set after construction must be the one carried in the text and read back.
        address.setPort(4242);
        NetworkAddress copy = new NetworkAddress();
        copy.update(address.toString());

        assertEquals("127.0.0.1", copy.getHostIp());
        assertEquals(4242, copy.getPort());
        assertTrue(copy.isValid());
        assertEquals(address.toString(), copy.toString());
    }

    @Test
    void textWithoutPortIsInvalid() {
        NetworkAddress address = new NetworkAddress();
        address.update("localhost");
        assertFalse(address.isValid());
        address.update("localhost:port");
        assertFalse(address.isValid());
    }
}
