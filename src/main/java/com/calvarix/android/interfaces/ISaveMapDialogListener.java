package com.calvarix.android.interfaces;

/**
 * The map's unsaved-settings guard: the host asks the map to show its save dialog, and the map
 * reports back once the user has answered.
 */
public interface ISaveMapDialogListener {

    /** A menu tap was held back because the map's settings changed: show the save dialog. */
    void onShowDialog();

    /** The user answered the save dialog: the held-back menu tap may go on. */
    void onChoiceMade();
}
