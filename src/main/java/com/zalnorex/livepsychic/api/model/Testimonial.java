/*
 * Read-only review record. rating is a float, so fractional values such as 4.5 fit, and the date
 * stays an unparsed string.
 */
package com.zalnorex.livepsychic.api.model;

/** A client's rating and review of an advisor. */
public class Testimonial {

    private int id;
    private String name;
    private float rating;
    private String text;
    private String date;
    /**
     * An int counter that reads 0 when unset.
     */
    private int helpful;

    public int getId() {
        return id;
    }

    /** The writer's name as shown with the review. */
    public String getName() {
        return name;
    }

    public float getRating() {
        return rating;
    }

    public String getText() {
        return text;
    }

    public String getDate() {
        return date;
    }

    /** How many readers found the review helpful. */
    public int getHelpful() {
        return helpful;
    }
}
