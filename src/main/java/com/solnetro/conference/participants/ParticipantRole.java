/*
 * Integer role codes; GUEST is the default given to new participants.
 */
package com.solnetro.conference.participants;

public class ParticipantRole {
    public static final int GUEST = 0;
    public static final int HOST = 1;
    public static final int CO_HOST  =2;

}
