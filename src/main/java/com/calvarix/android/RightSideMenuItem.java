/*
 * Holds a menu row's id, icon resource, title, description and bottom text. Each setter returns
 * the same object, so new RightSideMenuItem().setId(1).setTitle(t) builds a row in one expression.
 */
package com.calvarix.android;

/**
 * One row of the right menu. Setters return this so a row can be built in a single chain.
 */
public class RightSideMenuItem {

    /**
     * Fields that are never set stay 0 or null; nothing checks that id or iconId were given.
     */
    private int id;
    private int iconId;
    private String title;
    private String description;
    private String bottomTxt;

    public int getId() {
        return id;
    }

    public int getIconId() {
        return iconId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getBottomTxt() {
        return bottomTxt;
    }

    public RightSideMenuItem setId(int id) {
        this.id = id;
        return this;
    }

    public RightSideMenuItem setIconId(int iconId) {
        this.iconId = iconId;
        return this;
    }

    public RightSideMenuItem setTitle(String title) {
        this.title = title;
        return this;
    }

    public RightSideMenuItem setDescription(String description) {
        this.description = description;
        return this;
    }

    public RightSideMenuItem setBottomTxt(String bottomTxt) {
        this.bottomTxt = bottomTxt;
        return this;
    }
}
