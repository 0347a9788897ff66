/*
 * Maps three fields of the member JSON by their server names through Gson's SerializedName;
 * WFHelper stores that JSON and reads it back into this class.
 */
package com.weatherflow.library.data;

import com.google.gson.annotations.SerializedName;

/**
 * The library's view of the signed-in account (the server's member object): its session and the
 * member level it pays for, a trial left aside.
 */
public class User {
    @SerializedName("token")
    private String token;
    /**
     * An absent level is left at int's default 0 by Gson.
     */
    @SerializedName("non_trial_member_level")
    private int nonTrialMemberLevel;
    @SerializedName("non_trial_member_level_name")
    private String nonTrialMemberLevelName;

    public String getToken() {
        return token;
    }

    public int getNonTrialMemberLevel() {
        return nonTrialMemberLevel;
    }

    public String getNonTrialMemberLevelName() {
        return nonTrialMemberLevelName;
    }
}
