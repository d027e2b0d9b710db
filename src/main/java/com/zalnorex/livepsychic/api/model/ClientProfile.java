/*
 * Read-only view of a client for an advisor's screens. Identity and demographics are plain
 * strings, verified marks the account's check, and newCustomerPromptMessage is the text that goes
 * with the new-customer flag.
 */
package com.zalnorex.livepsychic.api.model;

/** A client as an advisor sees them. */
public class ClientProfile {

    /**
     * A primitive int, so an unset id reads 0.
     */
    private int id;
    private String name;
    private String avatarImage;
    /**
     * Kept as text; no date format is enforced here.
     */
    private String dateOfBirth;
    /** "1" male, "2" female. */
    private String gender;
    private String country;
    private boolean verified;
    /** Whether the advisor has not answered this client yet. */
    private boolean newCustomer;
    private String newCustomerPromptMessage;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAvatarImage() {
        return avatarImage;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public String getGender() {
        return gender;
    }

    public String getCountry() {
        return country;
    }

    public boolean isVerified() {
        return verified;
    }

    public boolean isNewCustomer() {
        return newCustomer;
    }

    public String getNewCustomerPromptMessage() {
        return newCustomerPromptMessage;
    }
}
