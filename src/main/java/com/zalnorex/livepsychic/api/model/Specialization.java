/*
 * A read-only pair of a numeric id and its title text. An unset id reads 0.
 */
package com.zalnorex.livepsychic.api.model;

/** A reading specialization the advisors list can be filtered by. */
public class Specialization {

    private int id;
    private String title;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
