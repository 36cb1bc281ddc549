/*
 * Enumerates three meeting conditions: expired, recurring, and not yet started.
 */
package com.solnetro.ui.custom_components.alert;

public enum AlertMeetingType {
    EXPIRED,
    RECURRING,
    NOT_STARTED
}
