/*
 * WindListSearchFragment implements it by opening the wind list for the entered term.
 */
package com.calvarix.android.interfaces;

/**
 * A screen that runs its search when the action bar's search key is pressed.
 */
public interface ISearchable {

    void onSearchRequested();
}
