package com.solnetro.conference.participants;

import java.util.Objects;

/**
 * Chat recipient entry; "-1" stands for everyone.
 */
public class JoinedParticipant {
    public final String ID;
    public final String name;

    public JoinedParticipant(String id, String name) {
        this.ID = id;
        this.name = name;
    }

    public String getID() {
        return ID;
    }

    // The recipient combo keeps its selection across rebuilds by ID.
    @Override
    public boolean equals(Object o) {
        // The name plays no part: entries with one ID and different names are equal, and two null
        // IDs are equal too.
        return o instanceof JoinedParticipant && Objects.equals(ID, ((JoinedParticipant) o).ID);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(ID);
    }
}
