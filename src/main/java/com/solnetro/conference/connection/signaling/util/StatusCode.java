package com.solnetro.conference.connection.signaling.util;

/**
 * Status texts of signaling replies. Null means the status is not an error: 2xx, 9 (meeting
 * event) and 401 (challenge) are handled by the processor.
 */
public class StatusCode {

    public static String getErrorMessage(int status) {
        // These statuses return before the switch, so no case below ever sees them.
        if ((status >= 200 && status < 300) || status == 9 || status == 401) {
            return null;
        }
        switch (status) {
            case 400:
                return "Bad Request";
            case 403:
                return "Forbidden";
            case 404:
                return "Not Found";
            case 408:
                return "Request Timeout";
            case 500:
                return "Server Error";
            case 702:
                return "Waiting Room";
            case 703:
                return "Request Denied";
            default:
                return "Error";
        }
    }

    public static String constructFullErrorMsg(int status) {
        // For a non-error status the text ends in "null", e.g. "200 - null". Unlisted errors read
        // "Error".
        return status + " - " + getErrorMessage(status);
    }
}
