/*
 * Read-only advisor record. Serializable lets it travel in a fragment's argument Bundle, which
 * requires every field type to be serializable too; PsychicProfilePhoto therefore also implements
 * Serializable. The fields group into identity and media, per-channel status, rating figures,
 * current and last prices per channel, per-channel disable flags, ranking badges, and limits for
 * written and recorded messages.
 */
package com.zalnorex.livepsychic.api.model;

import java.io.Serializable;
import java.util.List;

/** An advisor as the server describes it; handed between screens in fragment arguments. */
public class PsychicProfile implements Serializable {

    /**
     * A primitive int, so an unset id reads 0.
     */
    private int id;
    private String name;
    private String gender;
    /**
     * A general status string; phone, video and live chat each have their own status string after
     * it.
     */
    private String status;
    private String phoneStatus;
    private String videoStatus;
    private String liveChatStatus;
    private boolean online;
    private String avatarImage;
    /**
     * Declared as java.util.List, so serialization only succeeds if the runtime list is itself
     * serializable, as ArrayList is. The list is null if it was never set.
     */
    private List<PsychicProfilePhoto> profilePhotos;
    /**
     * Two separate video sources, a direct video string and a YouTube link; either may be null.
     */
    private String video;
    private String youtubeUrl;
    /**
     * Short and full profile texts kept as separate strings.
     */
    private String briefProfile;
    private String profile;
    private String advisorSince;
    private String languages;
    /**
     * A string rather than a number, so parse it before doing any arithmetic, unlike the int
     * ratingCount.
     */
    private String totalReadings;
    private int ratingCount;
    /**
     * A float, unlike the double costs, so mixing it into cost arithmetic widens it to double.
     */
    private float averageRating;
    private int favouriteCount;
    /**
     * Four channels each have a pair: a current cost and a last cost. They are plain doubles, so
     * format them before display and compare them with care, since 0.1 + 0.2 is not exactly 0.3 in
     * double arithmetic.
     */
    private double messageCost;
    private double lastMessageCost;
    private double callCost;
    private double lastCallCost;
    private double videoCallCost;
    private double lastVideoCallCost;
    private double liveChatCost;
    private double lastLiveChatCost;
    /**
     * One off switch per channel, matching the cost pairs above; each reads false when unset.
     */
    private boolean chatDisabled;
    private boolean phoneDisabled;
    private boolean videoDisabled;
    private boolean liveChatDisabled;
    /**
     * Titles only, as plain strings rather than Specialization objects, so no specialization ids
     * are available from a profile.
     */
    private List<String> specializations;
    /**
     * ranking and rank are separate string fields, and this class draws no link between them.
     */
    private String ranking;
    private String rank;
    /**
     * Badge and feature flags; each reads false when unset.
     */
    private boolean lifeCoach;
    private boolean premiumServiceActivated;
    private boolean mostReadings;
    private boolean servicesExist;
    private boolean liveStream;
    /**
     * maxCharacters caps written text. maximumRecordingDuration shares its name with
     * ChatMessageList's seconds field, and BulkMessageValidation carries the same pair.
     */
    private int maxCharacters;
    private int maximumRecordingDuration;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getGender() {
        return gender;
    }

    public String getStatus() {
        return status;
    }

    public String getPhoneStatus() {
        return phoneStatus;
    }

    public String getVideoStatus() {
        return videoStatus;
    }

    public String getLiveChatStatus() {
        return liveChatStatus;
    }

    public boolean isOnline() {
        return online;
    }

    public String getAvatarImage() {
        return avatarImage;
    }

    public List<PsychicProfilePhoto> getProfilePhotos() {
        return profilePhotos;
    }

    public String getVideo() {
        return video;
    }

    public String getYoutubeUrl() {
        return youtubeUrl;
    }

    public String getBriefProfile() {
        return briefProfile;
    }

    public String getProfile() {
        return profile;
    }

    public String getAdvisorSince() {
        return advisorSince;
    }

    public String getLanguages() {
        return languages;
    }

    public String getTotalReadings() {
        return totalReadings;
    }

    public int getRatingCount() {
        return ratingCount;
    }

    public float getAverageRating() {
        return averageRating;
    }

    public int getFavouriteCount() {
        return favouriteCount;
    }

    public double getMessageCost() {
        return messageCost;
    }

    public double getLastMessageCost() {
        return lastMessageCost;
    }

    public double getCallCost() {
        return callCost;
    }

    public double getLastCallCost() {
        return lastCallCost;
    }

    public double getVideoCallCost() {
        return videoCallCost;
    }

    public double getLastVideoCallCost() {
        return lastVideoCallCost;
    }

    public double getLiveChatCost() {
        return liveChatCost;
    }

    public double getLastLiveChatCost() {
        return lastLiveChatCost;
    }

    public boolean isChatDisabled() {
        return chatDisabled;
    }

    public boolean isPhoneDisabled() {
        return phoneDisabled;
    }

    public boolean isVideoDisabled() {
        return videoDisabled;
    }

    public boolean isLiveChatDisabled() {
        return liveChatDisabled;
    }

    public List<String> getSpecializations() {
        return specializations;
    }

    public String getRanking() {
        return ranking;
    }

    public String getRank() {
        return rank;
    }

    public boolean isLifeCoach() {
        return lifeCoach;
    }

    public boolean isPremiumServiceActivated() {
        return premiumServiceActivated;
    }

    public boolean isMostReadings() {
        return mostReadings;
    }

    public boolean isServicesExist() {
        return servicesExist;
    }

    public boolean isLiveStream() {
        return liveStream;
    }

    public int getMaxCharacters() {
        return maxCharacters;
    }

    public int getMaximumRecordingDuration() {
        return maximumRecordingDuration;
    }
}
