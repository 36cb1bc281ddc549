/*
 * Pins StatusCode's error texts. constructFullErrorMsg puts the code and " - " in front of
 * getErrorMessage's text, and getErrorMessage returns null for codes that are not errors.
 */
package com.solnetro.conference.connection.signaling.util;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class StatusCodeTest {

    @Test
    void waitingRoomHeaderStartsWith702() {
        String header = StatusCode.constructFullErrorMsg(702);
        assertTrue(header.startsWith("702 - "));
        assertEquals(702 + " - " + StatusCode.getErrorMessage(702), header);
        // 703 must give a different header, so the header really depends on the code.
        assertNotEquals(header, StatusCode.constructFullErrorMsg(703));
    }

    @Test
    void onlySuccessEventAndChallengeAreNotErrors() {
        // 200, 205, 9 and 401 get no message. Every code in the second list, 999 included, gets
        // one.
        for (int status : new int[]{200, 205, 9, 401}) {
            assertNull(StatusCode.getErrorMessage(status), String.valueOf(status));
        }
        for (int status : new int[]{300, 400, 404, 500, 999}) {
            assertNotNull(StatusCode.getErrorMessage(status), String.valueOf(status));
        }
    }
}
