/*
 * A single public, mutable string that request code reads as the key.
 */
package com.calvarix.android;

/**
 * The app's key for its REST server and the maker's library. UrlBuilder sends it with every
 * request, and the library calls take it as their apiKey argument.
 */
public class WFConfig {
    public static String apiKey = "calvarix-android";
}
