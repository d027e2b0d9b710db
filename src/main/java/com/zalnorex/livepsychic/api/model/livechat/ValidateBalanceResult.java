/*
 * Server verdict on messaging, read through getters only; with no setters or constructor, its
 * fields are filled reflectively when the answer is parsed.
 */
package com.zalnorex.livepsychic.api.model.livechat;

/** Whether the client may message an advisor now, and why not. */
public class ValidateBalanceResult {

    private boolean validate;
    private String message;
    private boolean blocked;
    private String blockedErrorMessage;

    public boolean isValidate() {
        return validate;
    }

    public String getMessage() {
        return message;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public String getBlockedErrorMessage() {
        return blockedErrorMessage;
    }
}
