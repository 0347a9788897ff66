/*
 * Holds an immutable id and name, set once in the constructor; RequestManager.getProfiles builds
 * one per entry of the server's list.
 */
package com.weatherflow.library.data;

/**
 * A favourites profile of the account.
 */
public class Profile {
    private final int profileID;
    private final String name;

    public Profile(int profileID, String name) {
        this.profileID = profileID;
        this.name = name;
    }

    public int getProfileID() {
        return profileID;
    }

    public String getName() {
        return name;
    }
}
