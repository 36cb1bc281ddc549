/*
 * Lists the three repeat intervals; ordinals follow this declaration order.
 */
package com.solnetro.conference.util.recurring_meeting_scheduler;

public enum RecurringType {
    Daily, Weekly, Monthly
}
