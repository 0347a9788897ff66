/*
 * A single call with no arguments, so each screen decides for itself what to reload.
 */
package com.calvarix.android.interfaces;

/**
 * A screen that refreshes itself when it becomes the visible one again.
 */
public interface IResumable {

    void resume();
}
