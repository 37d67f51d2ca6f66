/*
 * Carries an update flag and its version, defaulting to no update.
 */
package com.zendeno.libs.api.models;

public class UpdateObject {
    public boolean haveUpdate;
    /**
     * Stays null unless assigned.
     */
    public String version;

    public UpdateObject() {
        this.haveUpdate = false;
    }
}
