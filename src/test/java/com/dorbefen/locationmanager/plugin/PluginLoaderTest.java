/*
 * Robolectric tests of the PluginLoader singleton. One checks that applying an event plugin
 * records its id in TSConfig while the loader still reports no plugin available. The other checks
 * that loading a config whose entries name classes that cannot be loaded logs one error per entry
 * rather than stopping at the first.
 */
package com.dorbefen.locationmanager.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.TSConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PluginLoaderTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void applyEventPluginRecordsPluginButItIsNotAvailable() {
        PluginLoader.getInstance().applyEventPlugin(app, PluginLoader.PLUGIN_EVENT_ID);

        // The event name is a hidden string and reads as "".
        assertEquals(PluginLoader.PLUGIN_EVENT_ID, TSConfig.getInstance(app).getPluginForEvent(""));
        assertFalse(PluginLoader.getInstance().isPluginAvailable(app));
    }

    @Test
    public void loadPluginsFromConfigLogsUnloadableClassesAndGoesOn() throws Exception {
        // The two keys give two class lookups that fail, so a failure on "a" must not end the
        // attempt on "b".
        PluginLoader.getInstance().loadPluginsFromConfig(app, new JSONObject("{\"a\": 1, \"b\": 1}"));

        // Counting exactly 2 means each failure is logged once at ERROR level, with the
        // exception's class name in the message.
        assertEquals(2, ShadowLog.getLogs().stream()
                .filter(log -> log.type == Log.ERROR && log.msg.contains("ClassNotFoundException")).count());
    }
}
