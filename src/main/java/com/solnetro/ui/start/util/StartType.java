/*
 * Four start modes; getValue returns the constant's name, e.g. "ReJoin".
 */
package com.solnetro.ui.start.util;

public enum StartType
{
    Start, Switch, ReJoin, Join;

    public String getValue() {
        return this.toString();
    }

}
