/*
 * Read-only profile snapshot in which name and displayName are separate strings. Its gender code
 * differs from ClientProfile's, where "2" means female, so do not share gender parsing between the
 * two classes. Its date format also differs from the other models' dates.
 */
package com.zalnorex.livepsychic.api.model;

/** The signed-in user's own profile, as My Profile shows and edits it. */
public class UserProfile {

    private String name;
    private String displayName;
    private String email;
    /** "1" male, "0" female, empty when not given. */
    private String gender;
    /** dd/MM/yyyy, empty when not given. */
    private String dateOfBirth;
    private String avatarImage;
    private boolean showAvatarOnTestimonials;

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public String getGender() {
        return gender;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public String getAvatarImage() {
        return avatarImage;
    }

    public boolean isShowAvatarOnTestimonials() {
        return showAvatarOnTestimonials;
    }
}
