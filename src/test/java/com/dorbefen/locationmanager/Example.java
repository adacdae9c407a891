/*
 * Runs the library end to end on Robolectric and prints each step's outcome instead of asserting
 * it. It configures logging, starts tracking and feeds one simulated GPS fix, changes pace, adds a
 * geofence and removes it twice, queues a command batch and waits for it to turn tracking off,
 * then clears the log. The order matters: changePace succeeds only because TrackingService.start
 * has already enabled tracking.
 */
package com.dorbefen.locationmanager;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.command.GeolocationCommand;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.service.TrackingService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Example: the library's jobs run on Robolectric, which stands in for the Android system and the GPS
 * device. Run it with: mvn -B -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * Builds a callback that prints the job's name together with its outcome.
     */
    private static TSCallback printing(String job) {
        return new TSCallback() {
            @Override public void onSuccess() { System.out.println(job + ": success"); }
            @Override public void onFailure(String error) { System.out.println(job + ": failure: " + error); }
        };
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted up front, so onStartCommand asks for GPS updates instead of failing the waiting
        // callback.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TSConfig config = TSConfig.getInstance(app);
        BackgroundGeolocation manager = BackgroundGeolocation.getInstance(app);

        config.updateWithJSONObject(new JSONObject("{\"logLevel\": 3, \"logHistory\": 7}"));
        System.out.println("Update config: logLevel 3, logHistory 7");

        TrackingService.start(app, new TSLocationCallback() {
            @Override public void onLocation(TSLocation location) {
                System.out.println("Start tracking: fix " + location.getLocation().getLatitude() + ", "
                        + location.getLocation().getLongitude());
            }
            @Override public void onError(Integer error) { System.out.println("Start tracking: error " + error); }
        });
        // Robolectric records startService calls without running the service, so the test builds
        // the service and delivers the start command itself.
        Robolectric.buildService(TrackingService.class).create().startCommand(0, 1);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.8584);
        fix.setLongitude(2.2945);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // The listener was registered on the main looper, so the simulated fix reaches the waiting
        // callback only once that looper is idled.
        shadowOf(Looper.getMainLooper()).idle();

        manager.changePace(true, printing("Change pace to moving"));

        manager.addGeofence(new TSGeofence.Builder().setIdentifier("tower").setLatitude(48.8584)
                .setLongitude(2.2945).setRadius(150).setNotifyOnEntry(true).build());
        manager.removeGeofence("tower", printing("Remove geofence tower"));
        // The first removal succeeds; the second reports failure because the identifier is gone.
        manager.removeGeofence("tower", printing("Remove geofence tower again"));

        // The action names are hidden strings that read as "": "" runs stop, any other name is unknown.
        GeolocationCommand.enqueue(app, new JSONArray("[[\"\"], [\"noSuchAction\"]]"));
        // Waits at most 100 polls of 50 ms, about 5 seconds, for the batch to turn tracking off
        // before printing the state.
        for (int i = 0; i < 100 && config.getEnabled(); i++) {
            Thread.sleep(50);
        }
        System.out.println("Command queue [[\"\"], [\"noSuchAction\"]]: tracking enabled = " + config.getEnabled());

        manager.destroyLog(printing("Destroy log"));
    }
}
