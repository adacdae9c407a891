/*
 * Receives one location fix, or an error code such as TrackingService.ERROR_PERMISSION_DENIED.
 */
package com.dorbefen.locationmanager.adapter.callback;

import com.dorbefen.locationmanager.location.TSLocation;

public interface TSLocationCallback {
    void onLocation(TSLocation location);
    void onError(Integer error);
}
