/*
 * Immutable pair of an error string and a message, set once in the constructor with no null or
 * content checks.
 */
package com.dorbefen.locationmanager.event;

/**
 * Posted on the EventBus when the settings fail to verify.
 */
public class SettingsFailureEvent {
    private final String error;
    private final String message;

    public SettingsFailureEvent(String error, String message) {
        this.error = error;
        this.message = message;
    }

    public String getError() {
        return error;
    }

    public String getMessage() {
        return message;
    }
}
