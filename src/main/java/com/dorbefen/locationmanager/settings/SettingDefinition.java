/*
 * Immutable description of one setting with public final fields; the constructor stores each
 * argument as given.
 */
package com.dorbefen.locationmanager.settings;

/**
 * One entry of the settings schema: its key (the name of its field in {@link SettingsStore}), its type
 * (0 String, 1 Integer, 2 Float, 3 Boolean, 4 Long, 5 JSONObject, 6 JSONArray), its default value,
 * the name of its public setter (or null), its minimum (or null), whether JSON input skips it and
 * whether a stored value is kept over the default.
 */
public class SettingDefinition {
    public final String key;
    public final int type;
    /**
     * Typed as Object because their class depends on type; nothing here checks that they match it,
     * or that type is in range.
     */
    public final Object defaultValue;
    public final String setter;
    public final Object minimum;
    public final boolean skipFromJson;
    public final boolean keepExisting;

    public SettingDefinition(String key, int type, Object defaultValue, String setter, Object minimum,
                             boolean skipFromJson, boolean keepExisting) {
        this.key = key;
        this.type = type;
        this.defaultValue = defaultValue;
        this.setter = setter;
        this.minimum = minimum;
        this.skipFromJson = skipFromJson;
        this.keepExisting = keepExisting;
    }
}
