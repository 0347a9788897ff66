/*
 * Wraps a mutable list that starts empty; callers add to the list getProfiles returns, having no
 * setter.
 */
package com.weatherflow.library.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The account's favourites profiles, in the server's order.
 */
public class Profiles {
    private final List<Profile> profiles = new ArrayList<>();

    public List<Profile> getProfiles() {
        return profiles;
    }
}
