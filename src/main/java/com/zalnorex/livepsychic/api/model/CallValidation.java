/*
 * Bundles the outcome of each pre-call check with the message to show for it, so one response can
 * explain any refusal. Every flag is a primitive boolean, so an unset check reads false, and each
 * message string is null until set.
 */
package com.zalnorex.livepsychic.api.model;

/**
 * The checks before a voice or video call, each with the message to show. Note that
 * {@code validated} is true when the call fails validation (it may not be placed) and
 * {@code validationErrorMessage} says why; false lets the call go ahead.
 */
public class CallValidation {

    /**
     * Each flag below is paired with the message field that follows it.
     */
    private boolean blockedAdvisor;
    private String blockedAdvisorMessage;
    private boolean blocked;
    private String blockedMessage;
    private boolean verificationRequired;
    private String verificationMessage;
    private boolean validated;
    /**
     * Only meaningful when validated is true.
     */
    private String validationErrorMessage;

    /** The client has blocked this advisor. */
    public boolean isBlockedAdvisor() {
        return blockedAdvisor;
    }

    public String getBlockedAdvisorMessage() {
        return blockedAdvisorMessage;
    }

    /** The advisor has blocked this client. */
    public boolean isBlocked() {
        return blocked;
    }

    public String getBlockedMessage() {
        return blockedMessage;
    }

    /** Video calls only: the account must be verified first. */
    public boolean isVerificationRequired() {
        return verificationRequired;
    }

    public String getVerificationMessage() {
        return verificationMessage;
    }

    public boolean isValidated() {
        return validated;
    }

    public String getValidationErrorMessage() {
        return validationErrorMessage;
    }
}
