package com.calvarix.android.interfaces;

/**
 * Calls from the screens into the left menu that StartActivity hosts.
 */
public interface ILeftMenuCallListener {

    /** Rebuilds the menu's header and rows, e.g. after the account changed. */
    void onUpdateTop();

    /** Sets the sliding menu's mode (SlidingMenu.LEFT ...). */
    void onSetMode(int mode);
}
