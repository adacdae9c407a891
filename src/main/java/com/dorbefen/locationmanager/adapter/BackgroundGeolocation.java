/*
 * Gives one shared facade per application context that stops the tracking service, records the
 * on/off state and the moving flag through TSConfig, holds the geofence map and clears the TSLog
 * store. Each call finishes on the calling thread and reports through the TSCallback it receives.
 * Of these calls, only stop touches the location service. The geofence map and the thread pool are
 * static, so they outlive any replaced instance.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;

import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.TrackingService;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The library's entry point: stops tracking, changes pace, keeps the geofences and destroys the log.
 */
public class BackgroundGeolocation {
    /**
     * Cached pool shared by the whole process; this class only hands it out through getThreadPool.
     */
    private static final ExecutorService threadPool = Executors.newCachedThreadPool();
    private static BackgroundGeolocation instance = null;

    private final Context context;
    private static final Map<String, TSGeofence> geofences = new LinkedHashMap<>();

    private BackgroundGeolocation(Context context) {
        this.context = context;
    }

    public static ExecutorService getThreadPool() {
        return threadPool;
    }

    /**
     * Keeps the application context rather than the caller's, and builds a new instance when that
     * context changes; geofences survive the swap because the map is static.
     */
    public static synchronized BackgroundGeolocation getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new BackgroundGeolocation(context.getApplicationContext());
        }
        return instance;
    }

    public void stop(TSCallback callback) {
        TSConfig.getInstance(context).setEnabled(false);
        TrackingService.stop(context);
        callback.onSuccess();
    }

    public void changePace(boolean isMoving, TSCallback callback) {
        TSConfig config = TSConfig.getInstance(context);
        // Pace only changes while tracking is on, and nothing here starts or restarts
        // TrackingService.
        if (!config.getEnabled()) {
            callback.onFailure("Cannot change pace while tracking is off");
            return;
        }
        config.setIsMoving(isMoving);
        callback.onSuccess();
    }

    public void addGeofence(TSGeofence geofence) {
        synchronized (geofences) {
            // A geofence whose identifier is already present replaces the old one but keeps its
            // place in the insertion order of the LinkedHashMap.
            geofences.put(geofence.getIdentifier(), geofence);
        }
    }

    public void addGeofences(List<TSGeofence> list, TSCallback callback) {
        for (TSGeofence geofence : list) {
            addGeofence(geofence);
        }
        callback.onSuccess();
    }

    public void removeGeofence(String identifier, TSCallback callback) {
        synchronized (geofences) {
            if (geofences.remove(identifier) == null) {
                callback.onFailure("No geofence with identifier " + identifier);
                return;
            }
        }
        callback.onSuccess();
    }

    /**
     * Removes the geofences with the given identifiers; an empty list removes them all.
     */
    public void removeGeofences(List<String> identifiers, TSCallback callback) {
        synchronized (geofences) {
            if (identifiers.isEmpty()) {
                geofences.clear();
            } else {
                // Removing through the key set drops the matching entries from the map;
                // identifiers that are not present are ignored and the call still reports success.
                geofences.keySet().removeAll(identifiers);
            }
        }
        callback.onSuccess();
    }

    public void destroyLog(TSCallback callback) {
        TSLog.destroyLog();
        callback.onSuccess();
    }
}
