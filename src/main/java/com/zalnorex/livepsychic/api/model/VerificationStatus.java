/*
 * Four independent read-only flags, one per verification step; each reads false until set. The
 * same four also appear on Referral, alongside the programme state.
 */
package com.zalnorex.livepsychic.api.model;

/** Which of the account's verification steps are done. */
public class VerificationStatus {

    private boolean phoneVerified;
    private boolean emailVerified;
    private boolean identityVerified;
    private boolean addressVerified;

    public boolean isPhoneVerified() {
        return phoneVerified;
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    public boolean isIdentityVerified() {
        return identityVerified;
    }

    public boolean isAddressVerified() {
        return addressVerified;
    }
}
