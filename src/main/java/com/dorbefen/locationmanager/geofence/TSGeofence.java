/*
 * Collects a geofence's values in the nested Builder, whose build() rejects a missing identifier,
 * latitude, longitude or radius, in that order, before the private constructor copies them into
 * final fields. Only the identifier is exposed, and BackgroundGeolocation uses it as its map key.
 * No range checks are made, so any latitude, longitude or radius is accepted, including zero or
 * negative values.
 */
package com.dorbefen.locationmanager.geofence;

import org.json.JSONObject;

/**
 * A circular region to watch: entry, exit and dwell notifications around a point.
 */
public class TSGeofence {
    private final String identifier;
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final boolean notifyOnEntry;
    private final boolean notifyOnExit;
    private final boolean notifyOnDwell;
    private final int loiteringDelay;
    /**
     * Stored as given and not copied, so later changes to the same JSONObject show through.
     */
    private final JSONObject extras;

    private TSGeofence(Builder builder) {
        identifier = builder.identifier;
        latitude = builder.latitude;
        longitude = builder.longitude;
        radius = builder.radius;
        notifyOnEntry = builder.notifyOnEntry;
        notifyOnExit = builder.notifyOnExit;
        notifyOnDwell = builder.notifyOnDwell;
        loiteringDelay = builder.loiteringDelay;
        extras = builder.extras;
    }

    public String getIdentifier() {
        return identifier;
    }

    /**
     * Inside TSGeofence the simple name Exception means this nested class, so build() throws it
     * and callers catch TSGeofence.Exception.
     */
    public static class Exception extends java.lang.Exception {
        public Exception(String message) {
            super(message);
        }
    }

    public static class Builder {
        private String identifier;
        /**
         * Boxed so that null marks a value never set, which build() checks; the notify flags and
         * loiteringDelay stay primitive and default to false and 0.
         */
        private Double latitude;
        private Double longitude;
        private Float radius;
        private boolean notifyOnEntry;
        private boolean notifyOnExit;
        private boolean notifyOnDwell;
        private int loiteringDelay;
        private JSONObject extras;

        public Builder setIdentifier(String identifier) { this.identifier = identifier; return this; }
        public Builder setLatitude(double latitude) { this.latitude = latitude; return this; }
        public Builder setLongitude(double longitude) { this.longitude = longitude; return this; }
        public Builder setRadius(float radius) { this.radius = radius; return this; }
        public Builder setNotifyOnEntry(boolean notifyOnEntry) { this.notifyOnEntry = notifyOnEntry; return this; }
        public Builder setNotifyOnExit(boolean notifyOnExit) { this.notifyOnExit = notifyOnExit; return this; }
        public Builder setNotifyOnDwell(boolean notifyOnDwell) { this.notifyOnDwell = notifyOnDwell; return this; }
        public Builder setLoiteringDelay(int loiteringDelay) { this.loiteringDelay = loiteringDelay; return this; }
        public Builder setExtras(JSONObject extras) { this.extras = extras; return this; }

        /**
         * The first missing field decides the message, e.g. a builder with neither identifier nor
         * radius reports the identifier.
         */
        public TSGeofence build() throws Exception {
            if (identifier == null) {
                throw new Exception("Geofence requires an identifier");
            }
            if (latitude == null) {
                throw new Exception("Geofence requires a latitude");
            }
            if (longitude == null) {
                throw new Exception("Geofence requires a longitude");
            }
            if (radius == null) {
                throw new Exception("Geofence requires a radius");
            }
            return new TSGeofence(this);
        }
    }
}
