/*
 * Presence and lobby states; new participants start ABSENT until fromJSON sets one.
 */
package com.solnetro.conference.participants;

public enum ParticipantState {
    JOINED,
    WAITING,
    ADMITTED,
    DENIED,
    ABSENT

}
