/*
 * Robolectric tests that drive TrackingService end to end through its static entry points, each
 * given the shared callback. After that call, runServiceAndFeedFix plays the system by creating
 * and starting the service, then plays the GPS by simulating one fix and draining the main looper.
 * The callback stores the latest location or error code in fields that the assertions read
 * afterwards. Permission is granted or denied on the shadow application before the service runs,
 * and this decides whether a fix or error code 1 arrives.
 */
package com.dorbefen.locationmanager.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.location.TSLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackingServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private TSLocation location;
    private Integer error;

    /**
     * Each call overwrites its field instead of adding to it, so only the most recent fix or error
     * is asserted.
     */
    private final TSLocationCallback callback = new TSLocationCallback() {
        @Override public void onLocation(TSLocation l) { location = l; }
        @Override public void onError(Integer e) { error = e; }
    };

    /** Does the system's part (starting the service) and the GPS device's part (one fix). */
    private void runServiceAndFeedFix() {
        // The arguments are flags 0 and start id 1.
        Robolectric.buildService(TrackingService.class).create().startCommand(0, 1);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.5);
        fix.setLongitude(-73.6);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Idling runs the tasks posted to the main looper, so callbacks queued by the simulated
        // fix are delivered before the assertions read the fields.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startDeliversFirstFix() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TrackingService.start(app, callback);
        runServiceAndFeedFix();

        // A delta of 0 requires exactly the 45.5 latitude that was fed in.
        assertEquals(45.5, location.getLocation().getLatitude(), 0);
        assertEquals(true, TSConfig.getInstance(app).getEnabled());
    }

    @Test
    public void startWithoutPermissionGivesError1() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TrackingService.start(app, callback);
        runServiceAndFeedFix();

        assertEquals(Integer.valueOf(1), error);
        // No location may arrive, even though a fix was simulated after the error.
        assertNull(location);
    }

    @Test
    public void changeTrackingModeStoresModeAndDeliversFix() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Tracking is marked enabled beforehand, whereas startDeliversFirstFix expects start
        // itself to set this flag.
        TSConfig.getInstance(app).setEnabled(true);
        TrackingService.changeTrackingMode(app, 0, callback);
        runServiceAndFeedFix();

        assertEquals(0, TSConfig.getInstance(app).getTrackingMode());
        assertEquals(-73.6, location.getLocation().getLongitude(), 0);
    }
}
