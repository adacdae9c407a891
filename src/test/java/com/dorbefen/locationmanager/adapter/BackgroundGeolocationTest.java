/*
 * Checks BackgroundGeolocation on Robolectric: stop, changePace in both tracking states, the add
 * and remove rules of the geofence map, and the required fields of the TSGeofence builder. Each
 * callback writes its outcome into result, so every assertion reads the outcome of the call just
 * before it.
 */
package com.dorbefen.locationmanager.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.service.TrackingService;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackgroundGeolocationTest {
    /**
     * Both singletons are fetched through the test's application, so they share its
     * SharedPreferences with the calls under test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final BackgroundGeolocation manager = BackgroundGeolocation.getInstance(app);
    private final TSConfig config = TSConfig.getInstance(app);
    private String result;

    private final TSCallback callback = new TSCallback() {
        @Override public void onSuccess() { result = "success"; }
        @Override public void onFailure(String error) { result = "failure: " + error; }
    };

    /**
     * Builds a valid geofence at fixed coordinates; only the identifier varies.
     */
    private static TSGeofence geofence(String identifier) throws TSGeofence.Exception {
        return new TSGeofence.Builder().setIdentifier(identifier).setLatitude(45.5).setLongitude(-73.6)
                .setRadius(200).build();
    }

    @Test
    public void stopTurnsTrackingOffAndStopsService() {
        config.setEnabled(true);
        manager.stop(callback);

        assertEquals("success", result);
        assertFalse(config.getEnabled());
        // The shadow application records stopService calls, so the next stopped service must be
        // TrackingService.
        assertEquals(TrackingService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void changePaceFailsWhileOffAndSetsIsMovingWhileOn() {
        // Both flags are set first, so the failure case can show that isMoving was left untouched.
        config.setEnabled(false);
        config.setIsMoving(false);
        manager.changePace(true, callback);
        assertTrue(result.startsWith("failure"));
        assertFalse(config.getIsMoving());

        config.setEnabled(true);
        manager.changePace(true, callback);
        assertEquals("success", result);
        assertTrue(config.getIsMoving());
    }

    @Test
    public void geofencesAreAddedAndRemoved() throws Exception {
        manager.addGeofence(geofence("home"));
        manager.addGeofences(Arrays.asList(geofence("work"), geofence("gym")), callback);
        assertEquals("success", result);

        manager.removeGeofence("home", callback);
        assertEquals("success", result);
        manager.removeGeofence("home", callback);
        assertTrue(result.startsWith("failure"));

        // The batch removal of one identifier is confirmed by removing the same identifier again
        // and expecting failure.
        manager.removeGeofences(Collections.singletonList("work"), callback);
        manager.removeGeofence("work", callback);
        assertTrue(result.startsWith("failure"));

        // An empty list clears the whole map, so gym, the last one left, can no longer be removed;
        // this also leaves the static map empty at the end of the test.
        manager.removeGeofences(Collections.emptyList(), callback);
        manager.removeGeofence("gym", callback);
        assertTrue(result.startsWith("failure"));
    }

    @Test
    public void builderRefusesMissingIdentifierOrRadius() {
        TSGeofence.Exception noIdentifier = null;
        TSGeofence.Exception noRadius = null;
        try {
            // The identifier is missing while latitude, longitude and radius are set, so the first
            // check in build() fails.
            new TSGeofence.Builder().setLatitude(1).setLongitude(2).setRadius(3).build();
        } catch (TSGeofence.Exception e) {
            noIdentifier = e;
        }
        try {
            new TSGeofence.Builder().setIdentifier("a").setLatitude(1).setLongitude(2).build();
        } catch (TSGeofence.Exception e) {
            noRadius = e;
        }
        assertNotNull(noIdentifier);
        assertTrue(noIdentifier.getMessage().contains("identifier"));
        // noRadius is not checked for null; had build() succeeded, getMessage would throw and
        // still fail the test.
        assertTrue(noRadius.getMessage().contains("radius"));
    }
}
