/*
 * A single block flag which, unlike most of its sibling models, can also be changed through its
 * setter.
 */
package com.zalnorex.livepsychic.api.model;

/** Whether the signed-in client has blocked an advisor. */
public class BlockedAdvisorStatus {

    private boolean blocked;

    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }
}
