/*
 * Queues a malformed entry, an entry with an empty action name and an unknown action, then expects
 * two logged errors and tracking turned off.
 */
package com.dorbefen.locationmanager.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.TSConfig;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GeolocationCommandTest {

    @Test
    public void batchRunsStopAndLogsMalformedAndUnknownCommands() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Enabled first, so the final assertion shows that the batch turned tracking off.
        TSConfig.getInstance(app).setEnabled(true);

        // The action names are hidden and read as "": "" runs the first handler, stop.
        GeolocationCommand.enqueue(app, new JSONArray("[[], [\"\"], [\"noSuchAction\"]]"));

        List<String> errors = null;
        // Polls logcat up to 100 times at 50 ms for error entries whose text holds a stack frame
        // from GeolocationCommand; the later of the two must name the unknown action.
        for (int i = 0; i < 100; i++) {
            errors = ShadowLog.getLogs().stream()
                    .filter(log -> log.type == Log.ERROR && log.msg.contains("at " + GeolocationCommand.class.getName()))
                    .map(log -> log.msg).collect(Collectors.toList());
            if (errors.size() == 2) break;
            Thread.sleep(50);
        }
        assertEquals(2, errors.size());
        assertTrue(errors.get(1).contains("noSuchAction"));
        assertFalse(TSConfig.getInstance(app).getEnabled());
    }
}
