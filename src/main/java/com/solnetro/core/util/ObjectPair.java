/*
 * Mutable pair of two values of any types. It keeps Object's equals and hashCode, so two pairs
 * holding equal values are still not equal.
 */
package com.solnetro.core.util;

public class ObjectPair<F, S> {
    private F first;
    private S second;

    /**
     * Goes through set so both fields are assigned in one place.
     */
    public ObjectPair(F first, S second) {
        set(first, second);
    }

    public void set(F first, S second) {
        this.first = first;
        this.second = second;
    }

    public F getFirst() {
        return first;
    }

    public void setFirst(F first) {
        this.first = first;
    }

    public S getSecond() {
        return second;
    }

    public void setSecond(S second) {
        this.second = second;
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
