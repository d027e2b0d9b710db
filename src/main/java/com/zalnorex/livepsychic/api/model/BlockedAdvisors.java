/*
 * Two lists of advisor profiles, one per direction of blocking. Either list is null if it was
 * never set, so check before iterating.
 */
package com.zalnorex.livepsychic.api.model;

import java.util.List;

/** The advisors the client has blocked, and the advisors who have blocked the client. */
public class BlockedAdvisors {

    private List<PsychicProfile> blockedAdvisors;
    private List<PsychicProfile> blockedBy;

    public List<PsychicProfile> getBlockedAdvisors() {
        return blockedAdvisors;
    }

    public List<PsychicProfile> getBlockedBy() {
        return blockedBy;
    }
}
