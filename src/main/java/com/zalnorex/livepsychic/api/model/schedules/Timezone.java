/*
 * Pairs the identifier sent back to the server with the name shown in timezone choices.
 */
package com.zalnorex.livepsychic.api.model.schedules;

/** A timezone: its identifier (sent to the server) and its display name. */
public class Timezone {

    private String timezone;
    private String name;

    public String getTimezone() {
        return timezone;
    }

    public String getName() {
        return name;
    }
}
