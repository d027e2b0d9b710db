/*
 * A Sugar ORM row holding the logged-in account's server user id. UserPreferences.getUserData
 * reads back the first such row.
 */
package com.zalnorex.livepsychic.model;

import com.orm.SugarRecord;

/** The logged-in account, stored at login and deleted when the session ends. */
public class UserDataTable extends SugarRecord {

    private int userId;

    public UserDataTable() {
    }

    public UserDataTable(int userId) {
        this.userId = userId;
    }

    public int getUserId() {
        return userId;
    }
}
