/*
 * Reads and writes the library's runtime flags in one private SharedPreferences file named after
 * this class, and hands JSON settings on to SettingsStore. The first getInstance call, and any
 * call with a different application context, refreshes SettingsStore before building the instance;
 * later calls reuse it. Each setter uses apply(), so the next getter sees the new value at once
 * while the disk write happens in the background.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorbefen.locationmanager.settings.SettingsStore;

import org.json.JSONObject;

/**
 * The library's state (tracking on or off, tracking mode, moving or not, the plugin of each event),
 * kept in SharedPreferences. Its settings live in {@link SettingsStore}.
 */
public class TSConfig {
    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_TRACKING_MODE = "trackingMode";
    private static final String KEY_IS_MOVING = "isMoving";
    private static final String KEY_PLUGIN_PREFIX = "plugin.";

    private static TSConfig instance = null;

    private final Context context;
    private final SharedPreferences prefs;

    private TSConfig(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences(TSConfig.class.getName(), Context.MODE_PRIVATE);
    }

    public static synchronized TSConfig getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.context != appContext) {
            SettingsStore.refreshSettings(appContext);
            instance = new TSConfig(appContext);
        }
        return instance;
    }

    public boolean getEnabled() {
        return prefs.getBoolean(KEY_ENABLED, false);
    }

    public void setEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_ENABLED, enabled).apply();
    }

    public int getTrackingMode() {
        return prefs.getInt(KEY_TRACKING_MODE, 1);
    }

    public void setTrackingMode(int trackingMode) {
        prefs.edit().putInt(KEY_TRACKING_MODE, trackingMode).apply();
    }

    public boolean getIsMoving() {
        return prefs.getBoolean(KEY_IS_MOVING, false);
    }

    public void setIsMoving(boolean isMoving) {
        prefs.edit().putBoolean(KEY_IS_MOVING, isMoving).apply();
    }

    /**
     * Each event gets its own key, e.g. an event named location is stored under plugin.location;
     * getPluginForEvent returns 0 for an event never set.
     */
    public void setPluginForEvent(int pluginId, String event) {
        prefs.edit().putInt(KEY_PLUGIN_PREFIX + event, pluginId).apply();
    }

    public int getPluginForEvent(String event) {
        return prefs.getInt(KEY_PLUGIN_PREFIX + event, 0);
    }

    /**
     * Nothing from the JSON is written to SharedPreferences; only SettingsStore sees it.
     */
    public void updateWithJSONObject(JSONObject config) {
        SettingsStore.loadFromJson(config);
    }
}
