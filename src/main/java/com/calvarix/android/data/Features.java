/*
 * Plain holder filled through its setters and read back through its getters, with every value kept
 * as text. Nothing is parsed or checked, so a field never set stays null.
 */
package com.calvarix.android.data;

/**
 * One feature of the memberships, from the products answer. Kept as Gson JSON in the preference
 * "featuresArrayList"; member levels stay as the JSON array text, e.g. "[46,49]".
 */
public class Features {
    private String id;
    private String name;
    private String description;
    private String memberLevels;
    private String membershipsString;
    private String exceptionStr;
    private String exceptionMemberLevel;

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setMemberLevels(String memberLevels) {
        this.memberLevels = memberLevels;
    }

    public void setMembershipsString(String membershipsString) {
        this.membershipsString = membershipsString;
    }

    /** The literal text "null" when the feature has no exception. */
    public void setExceptionStr(String exceptionStr) {
        this.exceptionStr = exceptionStr;
    }

    public void setExceptionMemberLevel(String exceptionMemberLevel) {
        this.exceptionMemberLevel = exceptionMemberLevel;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Returns what the setter got, unchanged. A feature without exception therefore gives a
     * four-letter text, which is neither null nor empty.
     */
    public String getExceptionStr() {
        return exceptionStr;
    }

    public String getExceptionMemberLevel() {
        return exceptionMemberLevel;
    }
}
