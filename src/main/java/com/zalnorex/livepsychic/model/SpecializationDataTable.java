/*
 * A Sugar ORM record holding one specialization's title and server id. Each saved instance is a
 * row in the table that SugarRecord derives from the class.
 */
package com.zalnorex.livepsychic.model;

import com.orm.SugarRecord;

/** The specializations last fetched from the server, kept for the advisors list's filter. */
public class SpecializationDataTable extends SugarRecord {

    private String title;
    private int specializationId;

    /**
     * Sugar ORM builds records through this no-argument constructor when it reads rows back.
     */
    public SpecializationDataTable() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSpecializationId(int specializationId) {
        this.specializationId = specializationId;
    }
}
