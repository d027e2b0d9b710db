/*
 * Choices offered when editing a status schedule, filled only by parsing the server answer, since
 * there are no setters.
 */
package com.zalnorex.livepsychic.api.model.schedules;

import java.util.List;

/** What a status schedule may be set to: the timezones (and the advisor's default), the frequencies. */
public class StatusOptions {

    /**
     * A bare timezone identifier, not a Timezone entry.
     */
    private String timezone;
    private List<Timezone> timezoneList;
    private List<String> frequencyList;

    public String getTimezone() {
        return timezone;
    }

    public List<Timezone> getTimezoneList() {
        return timezoneList;
    }

    public List<String> getFrequencyList() {
        return frequencyList;
    }
}
