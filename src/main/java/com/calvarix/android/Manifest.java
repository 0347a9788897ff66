/*
 * Holds the app's custom Android permission names as string constants, grouped in a nested
 * permission class.
 */
package com.calvarix.android;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="com.calvarix.android.permission.MAPS_RECEIVE";
        public static final String C2D_MESSAGE="com.calvarix.android.permission.C2D_MESSAGE";
    }
}
