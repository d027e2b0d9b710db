/*
 * One status schedule as received; with no setters it is filled reflectively, and all its fields
 * are ints or Strings, so Java serialisation of it needs nothing more.
 */
package com.zalnorex.livepsychic.api.model.schedules;

import java.io.Serializable;

/**
 * A status schedule of an advisor: between its start and end time ("HH:mm", in its timezone, at its
 * frequency) the advisor's status is turned on (1) or off (0) for the channels whose flag is 1.
 */
public class StatusSchedule implements Serializable {

    private int id;
    private String details;
    private String timezone;
    private String frequency;
    /**
     * Times stay as the raw "HH:mm" strings; nothing here parses them or checks that start
     * precedes end.
     */
    private String startTime;
    private String endTime;
    /**
     * message through video are per-channel flags; a channel falls under the schedule only when
     * its flag is 1.
     */
    private int message;
    private int liveChat;
    private int phone;
    private int video;
    private int status;

    public int getId() {
        return id;
    }

    public String getDetails() {
        return details;
    }

    public String getTimezone() {
        return timezone;
    }

    public String getFrequency() {
        return frequency;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public int getMessage() {
        return message;
    }

    public int getLiveChat() {
        return liveChat;
    }

    public int getPhone() {
        return phone;
    }

    public int getVideo() {
        return video;
    }

    public int getStatus() {
        return status;
    }
}
