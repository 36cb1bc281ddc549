/*
 * Two URL start modes; UIHelper puts JOIN under "action" in meeting links.
 */
package com.solnetro.ui.start.util;

public enum URLStartType
{
    START, JOIN;

    public String getValue() {
        return this.toString();
    }

}
