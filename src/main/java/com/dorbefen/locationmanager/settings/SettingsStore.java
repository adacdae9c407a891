/*
 * Keeps one process-wide copy of the library's settings in static fields, persisted to a private
 * SharedPreferences file and driven by the `settings` table of SettingDefinition entries.
 * refreshSettings must run first, because it opens `prefs`, which every read, write and persisting
 * setter uses. Depending on its flags, refreshSettings then either checks the app signature or
 * writes each definition's default. loadFromJson handles keys found in a JSON object: it parses
 * each value, raises numbers to their minimum, passes the value through an optional reflective
 * setter, assigns the static field named by the key, and persists the parsed value. The signature
 * check hashes the package name with fixed suffixes and compares the hex result to a manifest
 * meta-data value; on a mismatch it logs and posts a SettingsFailureEvent on the default EventBus.
 */
package com.dorbefen.locationmanager.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.license.LicenseChecker;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so all callers in the process share one set of values and flags.
 */
public class SettingsStore {
    public static final long defaultStopTimeout = 5;
    public static final float defaultAccuracy = 100;
    public static final long defaultUpdateInterval = 10000L;
    public static final int batteryThresholdPercent = 75;
    public static final boolean defaultDebug = false;
    public static final int defaultLevel = 0;
    public static final boolean defaultForegroundService = false;
    public static final int defaultLevelOne = 1;
    public static final int defaultNegativeOne = -1;
    public static final boolean defaultTrue = true;
    public static final boolean defaultHeadless = false;
    public static final int defaultMinusOne = -1;
    public static final boolean defaultPreventSuspend = false;
    public static final boolean defaultAutoSync = true;
    public static final boolean defaultDisableElasticity = false;
    public static final boolean defaultDisableMotionActivity = false;
    public static final int defaultUnsetValue = -1;
    public static final boolean defaultBatchSync = false;
    public static final int defaultLogLevel = 5;
    public static final int defaultLogHistory = 3;
    public static final int defaultMinimumValue = 0;
    public static final long defaultFastestUpdateInterval = 1000L;
    public static final long defaultActivityInterval = 10000L;
    public static final long defaultDeferTime = 1000L;
    public static final boolean defaultEnabled = true;
    public static final boolean defaultDisabled = false;
    public static final long defaultDelay = 0L;
    public static final int defaultRadius = 25;

    public static final String defaultPath = Application.decrypt("");
    public static final String defaultMode = Application.decrypt("");
    public static final String defaultKey = Application.decrypt("");
    public static final String defaultMethod = Application.decrypt("");
    public static final String defaultScheme = "";
    public static final String defaultCountry = "";
    public static final String headerTag = Application.decrypt("");
    public static final String defaultLanguage = "";
    public static final String defaultEmail = "";
    public static final String footerTag = Application.decrypt("");
    private static final String prefixTag = Application.decrypt("");
    public static final String suffixTag = Application.decrypt("");
    public static final String defaultUrl = "";
    public static final String defaultHost = "";
    public static final String separatorTag = Application.decrypt("");

    public static final Float defaultMaxAccuracy = 100f;

    /**
     * Table of setting definitions that loadFromJson, persistDefaults and buildSettingsJson walk
     * in list order. Each key must equal the name of a field declared in this class, because
     * setFieldValue finds the field by that name.
     */
    public static ArrayList<SettingDefinition> settings = new ArrayList();
    /**
     * Holds the keys present in the last JSON passed to loadFromJson, in table order; loadFromJson
     * clears it on each call, and isChangedKey reads it.
     */
    public static ArrayList<String> changedKeys = new ArrayList();

    static {
        // The key names the static field logLevel declared below. The second argument 1 is the
        // code that the read and write switches treat as Integer.
        settings.add(new SettingDefinition("logLevel", 1, defaultLogLevel, null, defaultMinimumValue, false, true));
        settings.add(new SettingDefinition("logHistory", 1, defaultLogHistory, null, defaultMinimumValue, false, true));
    }

    /// The SharedPreferences object used to persist settings.
    private static SharedPreferences prefs;

    /**
     * When true, isPluginReady reports false whatever pluginReady holds.
     */
    private static boolean hasErrors = false;
    /**
     * Set only by markInitialized, after verifyAppSignature has found both a manifest key and a
     * digest; refreshSettings reads it to decide whether to write defaults.
     */
    private static boolean initialized = false;
    private static boolean permissionDenied = false;
    /**
     * When true, refreshSettings only re-runs the signature check and writes no defaults.
     */
    private static boolean forceReload = false;
    /**
     * Set to true by readManifestKey when the manifest meta-data holds the key; nothing in this
     * class sets it back to false.
     */
    private static boolean hasManifestKey = false;
    /**
     * Holds the last isSystemApp result. When true, reportSettingsFailure replaces the error and
     * message with fixed texts.
     */
    private static boolean isDebuggable = false;
    /**
     * Set by loadFromJson once a JSON has been applied; exposed through isSettingsApplied.
     */
    private static boolean applied = false;

    public static final Float defaultSpeedLimit = 10.0f;
    public static final Integer defaultInterval = 60;
    public static final Float defaultSmallestDisplacement = 1f;
    public static final Integer defaultStationaryLimit = 25;
    public static final Boolean defaultFlag = false;
    public static final Integer defaultZero = 0;
    public static final Integer defaultUpdateMillis = 60000;
    public static final Integer defaultNotificationCount = defaultZero;
    public static final String nullTag = null;

    /**
     * These three are set through reflection by setFieldValue, using the keys logLevel and
     * logHistory from the table.
     */
    public static Boolean enabledFlag = defaultFlag;
    public static Integer logLevel = defaultLogLevel;
    public static Integer logHistory = defaultLogHistory;

    /**
     * The boxed fields below start as null. Getters that return a primitive unbox them, so each
     * field must be assigned before its getter is called.
     */
    public static Long heartbeatInterval;
    public static Integer maxRetries;
    public static ArrayList<Integer> subscribedEventIds;
    public static Boolean headlessEnabled;
    public static Integer pendingCount;
    public static Long lastHeartbeatMillis;
    public static Boolean stopOnTimeoutActive;
    public static Boolean scheduleActive;
    public static Integer desiredAccuracy;
    public static Integer distanceFilter;
    public static String authToken;
    public static String userAgent;
    public static Boolean pluginReady;
    public static Integer sensorPollRate;
    public static Boolean stopOnTerminate;
    public static Integer locationUpdateCount;
    public static JSONObject extrasJson;
    public static JSONObject geofenceJson;
    public static JSONObject stationaryJson;
    public static String hostname;
    public static String orgId;
    public static String apiKey;
    public static String licenseKey;
    public static Integer fastestInterval;
    public static Long lastBootTime;
    public static Boolean trackingActive;
    public static Boolean locationServicesAvailable;
    public static Boolean foregroundFlag;
    public static Integer retryLimit;
    public static Boolean batchingEnabled;
    public static Boolean syncEnabled;
    public static Boolean telemetryEnabled;
    public static Boolean motionDetectionEnabled;
    public static Boolean autoStartEnabled;
    public static Boolean witnessFlag;
    public static Integer notificationId;
    public static Boolean backgroundLocationSupported;
    public static Boolean autoStopEnabled;
    public static Integer notificationIcon;
    public static Boolean locationServicesEnabled;
    public static String endpointUrl;
    public static String deviceIdentifier;
    public static String projectName;
    public static Boolean crashReportingEnabled;
    public static String defaultEndpoint;
    public static Float stationaryRadius;
    public static String notificationTitle;
    public static Float baseRadius;
    public static String notificationText;
    public static Integer minimumDistance;
    public static String pluginVersion;
    public static Float speedThreshold;
    public static JSONArray geofenceList;
    public static Long lastStopTime;
    public static String buildType;
    public static Long refreshIntervalMillis;
    public static Boolean backgroundRestricted;
    public static Integer maxLocations;
    public static String clientVersion;
    public static Long lastHeartbeat;
    public static Integer maxAttempts;
    public static Boolean preciseMode;
    public static Float jitterFactor;
    public static Boolean activeFlag;

    /**
     * Marks background location as supported from API 26 on.
     */
    private static boolean isOreo() {
        // Below API 26 the field keeps its earlier value, and the unboxing return needs that value
        // to be non-null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            backgroundLocationSupported = true;
        }
        return backgroundLocationSupported;
    }

    private static void noOp() { }

    private static boolean verifyAppSignature(Context context) {
        // Recorded first, so any failure reported below already uses the replaced debug texts when
        // the flag bit is set.
        isDebuggable = isSystemApp(context);
        String packageName = context.getPackageName();
        // No manifest key:  report and stop.
        String signature = readManifestKey(context);

        String error;
        String msg;
        // With no meta-data key there is nothing to compare against, so the check fails before any
        // hashing.
        if (signature == null) {
            error = Application.decrypt("");
            msg = Application.decrypt("");
            reportSettingsFailure(error, msg);
            return false;
        }

        MessageDigest md;
        try {
            // The digest algorithm name comes from a decrypted string. If the device does not
            // offer it, the failure is reported with the package name as the message.
            md = MessageDigest.getInstance(Application.decrypt(""));
        } catch (Exception e) {
            // algorithm not available on device
            error = Application.decrypt("");
            reportSettingsFailure(error, packageName);
            return false;
        }
        // Marked before the comparison, so initialized becomes true even when the signature later
        // fails to match.
        markInitialized();

        try {
            // The input is the package name followed by two decrypted suffixes, encoded with a
            // decrypted charset name. An unsupported charset throws and falls through to the
            // mismatch report.
            byte[] digest = md.digest((packageName + Application.decrypt("") + Application.decrypt("")).getBytes(Application.decrypt("")));
            // The format is built around 2 * digest.length (64 for a 32-byte digest) and applied
            // to the digest read as a non-negative BigInteger (signum 1).
            String actual = String.format(Application.decrypt("") + 2 * digest.length + Application.decrypt(""), new BigInteger(1, digest));
            // The comparison ignores case, so upper- or lower-case hex in the manifest both match.
            if (actual.equalsIgnoreCase(signature)) {
                return true;
            }
        } catch (Exception e) {
            TSLog.logger.error(TSLog.error(Application.decrypt("")));
        }
        error = Application.decrypt("");
        reportSettingsFailure(error, packageName);
        return false;
    }

    private static boolean isTrackingActive() {
        return trackingActive;
    }

    private static long getLastBootTime() {
        return lastBootTime;
    }

    private static String getApiKey() {
        // An empty key is returned as null; any other value is returned as is.
        return !apiKey.isEmpty() ? apiKey : null;
    }

    private static JSONObject getGeofenceJson() {
        return geofenceJson;
    }

    private static String getBuildType() {
        return buildType;
    }

    private static Integer getNotificationId() {
        return notificationId;
    }

    private static String getUserAgent() {
        // Falls back to a decrypted default when no user agent has been set.
        return userAgent != null ? userAgent : Application.decrypt("");
    }

    private static String getHostname() {
        return hostname;
    }

    private static Integer getFastestInterval() {
        return fastestInterval;
    }

    private static boolean isLocationServicesEnabled() {
        return locationServicesEnabled;
    }

    private static String getOrgId() {
        // An empty org id is returned as null.
        return !orgId.isEmpty() ? orgId : null;
    }

    private static Integer getMaxLocations() {
        return maxLocations;
    }

    private static long getLastStopTime() {
        return lastStopTime;
    }

    private static String getLicenseKey() {
        // Only two values, compared without regard to case, are accepted. Any other key is logged,
        // replaced in the field by a decrypted value, and that replacement is returned. The stored
        // preference is not changed.
        if (licenseKey.equalsIgnoreCase(Application.decrypt("")) || licenseKey.equalsIgnoreCase(Application.decrypt(""))) {
            return licenseKey;
        }
        TSLog.logger.warn(TSLog.warn(Application.decrypt("") + licenseKey));
        licenseKey = Application.decrypt("");
        return licenseKey;
    }

    private static int getLogLevel() {
        return logLevel;
    }

    private static int getLogHistory() {
        return logHistory;
    }

    private static int getLocationUpdateCount() {
        return locationUpdateCount;
    }

    private static int getDesiredAccuracy() {
        return desiredAccuracy;
    }

    private static Integer getDistanceFilter() {
        return distanceFilter;
    }

    private static Integer getMaxRetries() {
        return maxRetries;
    }

    private static String getDefaultEndpoint() {
        return defaultEndpoint;
    }

    private static String getNotificationTitle() {
        return notificationTitle;
    }

    private static String getPluginVersion() {
        return pluginVersion;
    }

    private static Integer getNotificationIcon() {
        return notificationIcon;
    }

    private static String getNotificationText() {
        // Uses the notification title when the text is empty.
        return !notificationText.isEmpty() ? notificationText : notificationTitle;
    }

    /**
     * Grows the base radius by the jitter factor for each 5-unit step of accuracy.
     */
    private static float computeAdjustedRadius(float accuracy) {
        // Non-positive accuracy, or precise mode, returns the radius unchanged.
        if (accuracy <= 0 || isPreciseMode()) {
            return baseRadius;
        }
        // Rounds accuracy / 5 to the nearest whole step (the trailing * 5 / 5 cancels out).
        // Accuracy 12 gives floor(2.4 + 0.5) = 2, and 13 gives floor(2.6 + 0.5) = 3.
        float factor = (float) (Math.floor((double) accuracy / 5 + 0.5) * 5 / 5);

        if (factor < 0) factor = 0;

        // With baseRadius 25, jitterFactor 0.1 and factor 2, the result is 25 + 25 * 0.1 * 2 = 30.
        return baseRadius + baseRadius * jitterFactor * factor;
    }

    private static long getHeartbeatInterval() {
        return heartbeatInterval;
    }

    private static Boolean isChangedKey(String key) {
        return changedKeys.contains(key);
    }

    /**
     * Reads a setting's stored value from SharedPreferences, falling back to its default.
     */
    private static Object readSettingValue(SettingDefinition setting) {
        // Stays null for a type code outside 0 to 6.
        Object result = null;
        try {
            switch (setting.type) {
                case 0: { // String
                    // A null String default is passed through as null, so an absent key reads as
                    // null.
                    result = SettingsStore.prefs.getString(setting.key, setting.defaultValue == null ? null : setting.defaultValue.toString());
                    break;
                }
                case 1: { // Integer
                    result = SettingsStore.prefs.getInt(setting.key, (Integer) setting.defaultValue);
                    break;
                }
                case 2: { // Float
                    result = SettingsStore.prefs.getFloat(setting.key, (Float) setting.defaultValue);
                    break;
                }
                case 3: { // Boolean
                    result = SettingsStore.prefs.getBoolean(setting.key, (Boolean) setting.defaultValue);
                    break;
                }
                case 4: { // Long
                    result = SettingsStore.prefs.getLong(setting.key, (Long) setting.defaultValue);
                    break;
                }
                case 5: { // JSONObject
                    try {
                        // The default's text form is parsed when the key is absent. Stored text
                        // that is not a valid object yields an empty JSONObject.
                        result = new JSONObject(SettingsStore.prefs.getString(setting.key, setting.defaultValue.toString()));
                    } catch (JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.decrypt("") + setting.key));
                        result = new JSONObject();
                        e.printStackTrace();
                    }
                    break;
                }
                case 6: { // JSONArray
                    try {
                        result = new JSONArray(SettingsStore.prefs.getString(setting.key, setting.defaultValue.toString()));
                    } catch (JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.decrypt("") + setting.key));
                        result = new JSONArray();
                        e.printStackTrace();
                    }
                    break;
                }
            }
        } catch (ClassCastException e) {
            TSLog.logger.warn(TSLog.warn(Application.decrypt("") + setting.key + Application.decrypt("")));
            result = setting.defaultValue;
        }
        return result;
    }

    /**
     * Passes the value (or the default, when null) through the setting's named public setter, if it has one,
     * and returns the setter's result.
     */
    private static Object invokeSettingMethod(Object value, SettingDefinition setting) {
        Object result = null;
        // A null value falls back to the default before any setter runs, so setters receive the
        // default rather than null.
        if (value == null) {
            value = setting.defaultValue;
        }
        // With no setter named, the value (or default) is what setFieldValue assigns.
        if (setting.setter == null) {
            return value;
        }
        try {
            Method m = null;
            // getMethod resolves only public methods, matched by name and the boxed parameter
            // type. Type codes 3, 5 and 6 have no lookup, so m stays null.
            switch (setting.type) {
                case 0: {
                    m = SettingsStore.class.getMethod(setting.setter, new Class[] {String.class});
                    break;
                }
                case 1: {
                    m = SettingsStore.class.getMethod(setting.setter, new Class[] {Integer.class});
                    break;
                }
                case 2: {
                    m = SettingsStore.class.getMethod(setting.setter, new Class[] {Float.class});
                    break;
                }
                case 4: {
                    m = SettingsStore.class.getMethod(setting.setter, new Class[] {Long.class});
                    break;
                }
            }
            // The receiver argument is ignored for a static method. With no method found, the
            // definition's default is returned instead of the value.
            result = (m != null) ? m.invoke(SettingsStore.class, value) : setting.defaultValue;

        } catch (NoSuchMethodException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
        }
        return result;
    }

    private static Object parseJsonValue(JSONObject json, SettingDefinition setting) throws JSONException {
        // Throws JSONException if the key is absent; loadFromJson calls this only after json.has
        // has confirmed the key.
        Object value = json.get(setting.key);
        // JSONObject.NULL reports itself equal to null, so an explicit JSON null selects the
        // default.
        if (value.equals(null)) {
            return setting.defaultValue;
        }
        try {
            // The typed getters coerce compatible input; for example, getInt accepts the string
            // "12" and returns 12. Types 0, 5 and 6 keep the raw value from json.get.
            switch (setting.type) {
                case 1: {
                    value = json.getInt(setting.key);
                    break;
                }
                case 4: {
                    value = json.getLong(setting.key);
                    break;
                }
                case 2: {
                    value = (float)json.getDouble(setting.key);
                    break;
                }
                case 3: {
                    value = json.getBoolean(setting.key);
                    break;
                }
            }
        } catch (NumberFormatException | JSONException e) {
            TSLog.logger.warn(TSLog.warn(Application.decrypt("") + setting.key + Application.decrypt("") + value + Application.decrypt("") + setting.defaultValue + Application.decrypt("")));
            return setting.defaultValue;
        }
        // With no minimum defined, the coerced value is returned unchanged.
        if (setting.minimum == null) {
            return value;
        }
        // Validate number minimum value
        Object min = null;
        // Only Integer, Long and Float values are checked. For type 1 with minimum 0, a value of
        // -3 is logged and 0 is returned, while 5 passes through.
        switch (setting.type) {
            case 1: {
                min = (Integer)value < (Integer)setting.minimum ? setting.minimum : null;
                break;
            }
            case 4: {
                min = (Long)value < (Long)setting.minimum ? setting.minimum : null;
                break;
            }
            case 2: {
                min = (Float)value < (Float)setting.minimum ? setting.minimum : null;
                break;
            }
        }
        if (min != null) {
            TSLog.logger.warn(TSLog.warn(Application.decrypt("") + setting.key + Application.decrypt("") + value + Application.decrypt("") + min));
            return min;
        }
        return value;
    }

    /**
     * The field updates at once. apply() writes the preference asynchronously under a decrypted
     * key.
     */
    private static void setLastBootTime(long timestamp) {
        SettingsStore.lastBootTime = timestamp;
        SharedPreferences.Editor editor = SettingsStore.prefs.edit();
        editor.putLong(Application.decrypt(""), SettingsStore.lastBootTime);
        editor.apply();
    }

    private static void setLocationServicesEnabled(Boolean locationServicesEnabled) {
        SharedPreferences.Editor editor = SettingsStore.prefs.edit();
        SettingsStore.locationServicesEnabled = locationServicesEnabled;
        editor.putBoolean(Application.decrypt(""), SettingsStore.locationServicesEnabled);
        editor.apply();
    }

    private static void setStationaryRadius(Float stationaryRadius) {
        SettingsStore.stationaryRadius = stationaryRadius;
        SharedPreferences.Editor editor = SettingsStore.prefs.edit();
        editor.putFloat(Application.decrypt(""), SettingsStore.stationaryRadius);
        editor.apply();
    }

    /**
     * Kept in memory only; unlike the setters above, nothing is persisted.
     */
    private static void setPendingCount(Integer pendingCount) {
        SettingsStore.pendingCount = pendingCount;
    }

    /**
     * Writes a setting's value into the given SharedPreferences editor.
     */
    private static void writeSettingValue(Object value, SettingDefinition setting, SharedPreferences.Editor editor) {
        // Uses the same type codes as readSettingValue. The value's runtime class must match the
        // cast for its code, or a ClassCastException escapes to the caller.
        switch (setting.type) {
            case 0: {
                // A null String is stored through putString as null.
                editor.putString(setting.key, value == null ? null : value.toString());
                break;
            }
            case 1:
                editor.putInt(setting.key, (Integer) value);
                break;
            case 4:
                editor.putLong(setting.key, (Long) value);
                break;
            case 2:
                editor.putFloat(setting.key, (Float) value);
                break;
            case 3:
                editor.putBoolean(setting.key, (Boolean) value);
                break;
            case 5:
            case 6: {
                // JSON values are stored as their string form
                editor.putString(setting.key, value.toString());
                break;
            }
        }
    }

    private static void reportSettingsFailure(String error, String message) {
        // Debug builds, as flagged by isSystemApp, replace both texts with fixed decrypted ones.
        if (isDebuggable) {
            error = Application.decrypt("");
            message = Application.decrypt("");
        }
        StringBuffer sb = new StringBuffer();
        // The console line is a header built from the error, followed by a boxed row with the
        // message.
        sb.append(TSLog.header(error)).append(TSLog.boxRow(message));
        Log.i(Application.decrypt(""), sb.toString());
        // Subscribers receive the same error and message that were logged, including the
        // replacements made above.
        EventBus.getDefault().post(new SettingsFailureEvent(error, message));
    }

    /**
     * Applies and persists the settings present in the given JSON.
     */
    public static void loadFromJson(JSONObject json) {
        // Cleared first, so the list reflects only this JSON.
        SettingsStore.changedKeys.clear();
        // One editor collects every write; it is applied after the loop.
        SharedPreferences.Editor editor = SettingsStore.prefs.edit();

        for (int i=0;i<settings.size();i++) {
            SettingDefinition setting = settings.get(i);
            // Definitions flagged skipFromJson cannot be set from JSON, even when the key is
            // present.
            if (setting.skipFromJson) {
                continue;
            }
            // Keys absent from the JSON keep their current field value and stored value.
            if (!json.has(setting.key)) {
                continue;
            }
            try {
                // The key is recorded before parsing, so it is listed even if the JSONException
                // handler below is reached.
                SettingsStore.changedKeys.add(setting.key);

                Object value = parseJsonValue(json, setting);

                // The field takes the setter's result; the raw parsed value is persisted.
                setFieldValue(invokeSettingMethod(value, setting), setting);

                writeSettingValue(value, setting, editor);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Runs after the loop, so log level and history values from this same JSON take effect at
        // once.
        TSLog.setLogLevel(SettingsStore.getLogLevel());
        TSLog.setMaxHistory(SettingsStore.getLogHistory());
        // The fields are already updated at this point; apply() only schedules the disk write.
        editor.apply();
        applied = true;
    }

    private static void setHasErrors(boolean value) {
        SettingsStore.hasErrors = value;
    }

    private static boolean verifyPackage(Context context) {
        return SettingsStore.verifyAppSignature(context);
    }

    private static String getProjectName() {
        return projectName;
    }

    /**
     * Maps a desired-accuracy value to a location request priority.
     */
    private static Integer translateDesiredAccuracy(Integer accuracy) {
        // Unboxing means a null argument throws. Codes -2, -1 and 0 give 100; 100 gives 104; 1000
        // and 3000 give 105; anything else, for example 10, gives 102.
        int value = accuracy;
        if (value == -2 || value == -1 || value == 0) {
            return 100;
        }
        if (value == 100) {
            return 104;
        }
        if (value == 1000 || value == 3000) {
            return 105;
        }
        return 102;
    }

    private static void setBaseRadius(float radius) {
        SettingsStore.baseRadius = radius;
    }

    /**
     * Init the Singleton instance and load settings from SharedPreferences.
     */
    public static void refreshSettings(Context context) {
        // The preferences file is named after this class's fully qualified name and opened in
        // private mode. It is reopened on every call, before any branch.
        prefs = context.getSharedPreferences(SettingsStore.class.getName(), Context.MODE_PRIVATE);
        // With forceReload set, only the signature check runs and no defaults are written.
        if (forceReload) {
            verifyAppSignature(context);
            return;
        }
        // Load persisted and default settings.
        if (!isSystemApp(context) && (!initialized || !permissionDenied || !hasManifestKey)) {
            persistDefaults();
        }
    }

    private static void setFieldValue(Object value, SettingDefinition setting) {
        try {
            // The field is found by the setting's key. Field.set ignores its receiver for static
            // fields, so passing f as the receiver has no effect.
            Field f = SettingsStore.class.getDeclaredField(setting.key);
            f.set(f, value);
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(Application.decrypt("") + setting.key));
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(Application.decrypt("") + setting.key));
            e.printStackTrace();
        }
    }

    private static void setDeviceIdentifier(String deviceIdentifier) {
        SharedPreferences.Editor editor = SettingsStore.prefs.edit();
        SettingsStore.deviceIdentifier = deviceIdentifier;
        // Stored under a decrypted key; the field changes before the asynchronous write.
        editor.putString(Application.decrypt(""), SettingsStore.deviceIdentifier);
        editor.apply();
    }

    private static void setAutoStopEnabled(boolean value) {
        SettingsStore.autoStopEnabled = value;
        SharedPreferences.Editor editor = SettingsStore.prefs.edit();
        editor.putBoolean(Application.decrypt(""), value);
        editor.apply();
    }

    private static boolean isActive() {
        return activeFlag;
    }

    private static String getEndpointUrl() {
        return endpointUrl;
    }

    /**
     * Values -2..2 are passed through; anything else is returned unchanged.
     */
    private static Integer translateNotificationPriority(Integer priority) {
        int value = priority;
        if (value == -2 || value == -1 || value == 0 || value == 1 || value == 2) {
            return value;
        }
        return priority;
    }

    private static void setAuthToken(String authToken) {
        SettingsStore.authToken = authToken;
    }

    private static void setCrashReportingEnabled(boolean value) {
        SettingsStore.crashReportingEnabled = value;
        SharedPreferences.Editor editor = SettingsStore.prefs.edit();
        editor.putBoolean(Application.decrypt(""), value);
        editor.apply();
    }

    private static boolean isPluginReady() {
        // Needs both pluginReady set and no recorded errors; a null pluginReady throws on
        // unboxing.
        return pluginReady && !hasErrors;
    }

    private static Float getStationaryRadius() {
        return stationaryRadius;
    }

    private static Integer getSensorPollRate() {
        return sensorPollRate;
    }

    private static ArrayList<Integer> parseTypeList(String value) {
        ArrayList<Integer> result = new ArrayList();
        // Both replaceAll and split take regular expressions, here decrypted. Characters matched
        // by the first are removed, and the remainder is split into names.
        List<String> items = Arrays.asList(value.replaceAll(Application.decrypt(""), "").split(Application.decrypt(""))
        );
        for (String item : items) {
            Integer mappedEventType;
            // Recognized names, compared without regard to case, map to the codes 0, 1, 2, 8 and
            // 7. Output order follows input order, and duplicates are kept.
            if (item.equalsIgnoreCase(Application.decrypt(""))) {
                mappedEventType = 0;
            } else if (item.equalsIgnoreCase(Application.decrypt(""))) {
                mappedEventType = 1;
            } else if (item.equalsIgnoreCase(Application.decrypt(""))) {
                mappedEventType = 2;
            } else if (item.equalsIgnoreCase(Application.decrypt(""))) {
                mappedEventType = 8;
            } else if (item.equalsIgnoreCase(Application.decrypt(""))) {
                mappedEventType = 7;
            } else {
                // An unknown name is logged and skipped, so the result can be shorter than the
                // input or empty.
                TSLog.logger.warn(TSLog.error(Application.decrypt("") + item));
                continue;
            }
            result.add(mappedEventType);
        }
        return result;
    }

    private static boolean isSystemApp(Context context) {
        String pkgName = context.getPackageName();
        try {
            // Reads, by a decrypted name, a static int field of ApplicationInfo to use as the flag
            // mask; the receiver of getInt is ignored for a static field.
            Field flagField = ApplicationInfo.class.getDeclaredField(Application.decrypt(""));
            int flags = context.getPackageManager().getApplicationInfo(pkgName, 0).flags;
            // True when the app's flags share any bit with that mask.
            return (flags & flagField.getInt(flagField)) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            return false;
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            return false;
        }
    }

    private static JSONObject getExtrasJson() {
        return extrasJson;
    }

    private static boolean isStopOnTerminate() {
        return stopOnTerminate;
    }

    public static boolean isLocationPermitted(Context context) {
        return LicenseChecker.checkLicense(context);
    }

    private static boolean isScheduleActive() {
        // Also false when distanceFilter is 0, whatever scheduleActive holds.
        return scheduleActive && distanceFilter != 0;
    }

    private static Integer getMaxAttempts() {
        return maxAttempts;
    }

    public static void requestPermission(Context context) {
        LicenseChecker.ensureLicensed(context);
    }

    private static JSONArray getGeofenceList() {
        return geofenceList;
    }

    private static String getClientVersion() {
        return clientVersion;
    }

    private static boolean isCrashReportingEnabled() {
        return crashReportingEnabled;
    }

    private static boolean isEnabledFlag() {
        return enabledFlag;
    }

    private static boolean isForeground() {
        return foregroundFlag;
    }

    private static long getLastHeartbeat() {
        return lastHeartbeat;
    }

    /**
     * Build a JSON object containing the currently stored settings for logging purposes.
     */
    private static JSONObject buildSettingsJson() {
        JSONObject o = new JSONObject();
        for (int i=0;i<settings.size();i++) {
            SettingDefinition setting = settings.get(i);
            // Only keys present in the preferences file are included, so settings never written
            // are omitted.
            if (!prefs.contains(setting.key)) {
                continue;
            }
            Object value = readSettingValue(setting);
            if (setting.type == 2) {
                // Float values go through their string form: 0.1f becomes 0.1 rather than
                // 0.10000000149011612, which a plain widening to double would give.
                value = Double.valueOf(value.toString());
            }
            try {
                o.put(setting.key, value);
            } catch (JSONException e) {
                e.printStackTrace();
                TSLog.logger.error(TSLog.error(Application.decrypt("") + setting.key + Application.decrypt("")), e);
            }
        }
        return o;
    }

    private static Integer getMinimumDistance() {
        return minimumDistance;
    }

    private static Integer getPendingCount() {
        return pendingCount;
    }

    private static float getSpeedThreshold() {
        return speedThreshold;
    }

    private static Integer getRetryLimit() {
        return retryLimit;
    }

    private static boolean hasErrors() {
        return hasErrors;
    }

    private static boolean isStopOnTimeoutActive() {
        return stopOnTimeoutActive;
    }

    private static boolean isPreciseMode() {
        return preciseMode;
    }

    private static boolean isLocationServicesAvailable() {
        return locationServicesAvailable;
    }

    private static boolean isHeadlessEnabled() {
        return headlessEnabled;
    }

    private static long getLastHeartbeatMillis() {
        return lastHeartbeatMillis;
    }

    private static float getCurrentRadius() {
        return baseRadius;
    }

    private static String getDeviceIdentifier() {
        return deviceIdentifier;
    }

    private static float getJitterFactor() {
        return jitterFactor;
    }

    private static ArrayList<Integer> getAllowedTypes() {
        return subscribedEventIds;
    }

    private static boolean isBackgroundRestricted() {
        return backgroundRestricted;
    }

    private static String getAuthToken() {
        return authToken;
    }

    private static boolean isAutoStopEnabled() {
        return autoStopEnabled;
    }

    private static JSONObject getStationaryJson() {
        return stationaryJson;
    }

    public static boolean isSettingsApplied() {
        return applied;
    }

    private static long getRefreshInterval() {
        return refreshIntervalMillis;
    }

    private static boolean isEnvironmentDev() {
        return deviceIdentifier.equalsIgnoreCase(Application.decrypt(""));
    }

    private static boolean isMotionDetectionEnabled() {
        return motionDetectionEnabled;
    }

    /**
     * Logs the stored settings between a header and a footer.
     */
    private static void logSettings() {
        StringBuffer sb = new StringBuffer(4096);
        sb.append(TSLog.header(Application.decrypt("")));
        try {
            // toString(2) indents nested entries by two spaces. If serialization fails, the header
            // and footer are still logged.
            sb.append(SettingsStore.buildSettingsJson().toString(2));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sb.append(Application.decrypt(""));
        TSLog.logger.info(sb.toString());
    }

    private static boolean isTelemetryEnabled() {
        return telemetryEnabled;
    }

    /**
     * Persist all default values to SharedPreferences
     */
    private static void persistDefaults() {
        SharedPreferences.Editor editor = SettingsStore.prefs.edit();

        for (int i=0;i<settings.size();i++) {
            SettingDefinition setting = settings.get(i);
            // An existing stored value is kept only when the definition sets keepExisting;
            // otherwise it is overwritten with the default.
            if (prefs.contains(setting.key)) {
                if (setting.keepExisting) {
                    continue;
                }
            }
            // Set this setting's variable.
            setFieldValue(invokeSettingMethod(setting.defaultValue, setting), setting);
            // Store the default to SharedPreferences.
            writeSettingValue(setting.defaultValue, setting, editor);
        }
        // The default is written to every field during the loop; apply() persists the stored
        // values afterwards, asynchronously.
        editor.apply();
    }

    private static boolean isAutoStartEnabled() {
        return autoStartEnabled;
    }

    private static boolean isBatchingEnabled() {
        return batchingEnabled;
    }

    private static boolean isSyncEnabled() {
        return syncEnabled;
    }

    private static boolean isWakeLockEnabled() {
        return witnessFlag;
    }

    /**
     * Reads the license key from the app's AndroidManifest.xml meta-data.
     */
    private static String readManifestKey(Context context) {
        String key = null;
        Bundle metaData = null;
        try {
            // If the package cannot be found, the exception is swallowed, metaData stays null, and
            // null is returned.
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            metaData = appInfo.metaData;
        } catch (PackageManager.NameNotFoundException e) {}
        if (metaData != null) {
            // Bundle.getString returns null when the key is missing or holds a non-String value.
            key = metaData.getString(Application.decrypt(""));
        }
        if (key != null) {
            // Only ever sets the flag; a later call that finds no key leaves it true.
            hasManifestKey = true;
        }
        return key;
    }

    private static void markInitialized() {
        SettingsStore.initialized = true;
    }
}
