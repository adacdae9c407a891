/*
 * Robolectric test that sends a JSON config through TSConfig and checks three effects in
 * SettingsStore. The static fields take the new values, the same values are persisted to
 * SharedPreferences named after the class, and the new log level filters what TSLog emits.
 */
package com.dorbefen.locationmanager.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {

    /**
     * Resets the global log level after each test, so the level 1 set below does not silence
     * logging in later tests.
     */
    @After
    public void restoreLogLevel() {
        TSLog.setLogLevel(TSLog.LOG_LEVEL_VERBOSE);
    }

    @Test
    public void updateConfigAppliesAndPersistsSettings() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TSConfig.getInstance(app).updateWithJSONObject(new JSONObject("{\"logLevel\": 1, \"logHistory\": -1}"));

        assertEquals(Integer.valueOf(1), SettingsStore.logLevel);
        // The logHistory value of -1 is expected to be replaced by defaultMinimumValue, which the
        // prefs check below requires to be 0.
        assertEquals(Integer.valueOf(SettingsStore.defaultMinimumValue), SettingsStore.logHistory);
        assertTrue(SettingsStore.isSettingsApplied());
        SharedPreferences prefs = app.getSharedPreferences(SettingsStore.class.getName(), Context.MODE_PRIVATE);
        assertEquals(1, prefs.getInt("logLevel", -1));
        assertEquals(0, prefs.getInt("logHistory", -1));

        // At level 1 the info message must be dropped while the error message still reaches
        // ShadowLog.
        TSLog.logger.info("dropped info");
        TSLog.logger.error("kept error");
        assertFalse(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals("dropped info")));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals("kept error")));
    }
}
