/*
 * Wraps an Android Location and returns that same object, with no copy or conversion.
 */
package com.dorbefen.locationmanager.location;

import android.location.Location;

/**
 * A location fix as the library hands it to its callbacks.
 */
public class TSLocation {
    private final Location location;

    public TSLocation(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }
}
