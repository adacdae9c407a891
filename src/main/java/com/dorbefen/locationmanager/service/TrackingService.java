/*
 * Holds a static list of callbacks waiting for a fix. start enables tracking in TSConfig, queues
 * the callback and starts this service; the service then either fails every waiting callback when
 * fine-location permission is missing, or asks for GPS updates. Each fix goes to the callbacks
 * queued so far, which are removed, so a callback hears at most one fix per start call. stop ends
 * the service, and its onDestroy unregisters the listener.
 */
package com.dorbefen.locationmanager.service;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.location.TSLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks the device's location with Android's LocationManager and hands the first fix to the
 * callbacks that wait for it.
 */
public class TrackingService extends Service implements LocationListener {
    public static final int ERROR_PERMISSION_DENIED = 1;

    private static final List<TSLocationCallback> waiting = new ArrayList<>();

    public static void start(Context context, TSLocationCallback callback) {
        TSConfig.getInstance(context).setEnabled(true);
        synchronized (waiting) {
            // Queued before startService, so the callback is already waiting when onStartCommand
            // runs or the first fix arrives.
            waiting.add(callback);
        }
        context.startService(new Intent(context, TrackingService.class));
    }

    public static void changeTrackingMode(Context context, int trackingMode, TSLocationCallback callback) {
        TSConfig.getInstance(context).setTrackingMode(trackingMode);
        start(context, callback);
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, TrackingService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            for (TSLocationCallback callback : takeWaiting()) {
                callback.onError(ERROR_PERMISSION_DENIED);
            }
            stopSelf();
            // Not sticky, so the system does not recreate a service that could not track.
            return START_NOT_STICKY;
        }
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // A minimum time and distance of zero asks for every GPS update, delivered on the main
        // looper; START_STICKY lets the system restart the service after killing it.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this, Looper.getMainLooper());
        return START_STICKY;
    }

    @Override
    public void onLocationChanged(Location location) {
        TSLocation tsLocation = new TSLocation(location);
        // Later fixes reach no one until another start call queues a callback, although updates
        // keep arriving.
        for (TSLocationCallback callback : takeWaiting()) {
            callback.onLocation(tsLocation);
        }
    }

    @Override
    public void onDestroy() {
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only; binding is not supported.
        return null;
    }

    private static List<TSLocationCallback> takeWaiting() {
        synchronized (waiting) {
            // Copies and clears the list under the lock, and callers then iterate the copy outside
            // it, so a callback that calls start can add to the list without disturbing the loop;
            // that new callback waits for the next fix.
            List<TSLocationCallback> callbacks = new ArrayList<>(waiting);
            waiting.clear();
            return callbacks;
        }
    }
}
