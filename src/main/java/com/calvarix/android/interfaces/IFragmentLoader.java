package com.calvarix.android.interfaces;

import androidx.fragment.app.Fragment;

/**
 * Puts a screen (fragment) into the host activity's content area.
 */
public interface IFragmentLoader {

    /** Adds the fragment over the current one, on the back stack. */
    void addFragment(Fragment fragment);

    /** Replaces the current fragment, on the back stack. */
    void replaceFragment(Fragment fragment);

    /** Replaces the current fragment without a back-stack entry. */
    void replaceFragmentNoBackstack(Fragment fragment);

    /** Replaces the current fragment with the favourites screen and highlights its menu row. */
    void replaceFavouriteFragment(Fragment fragment);
}
