/*
 * Serves GPS alone, ignoring priority and fastest interval; Play services' fused provider blends
 * GPS, Wi-Fi and cell sources as the request's priority asks.
 */
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Play services' fused location client (the Play services app can't be had here):
 * the last known GPS fix and GPS updates come from the device's LocationManager.
 */
@SuppressLint("MissingPermission")
public class FusedLocationProviderClient {

    private final LocationManager mLocationManager;
    private final Map<LocationCallback, LocationListener> mListeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        mLocationManager = (LocationManager) context.getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Location> getLastLocation() {
        try {
            return Tasks.forResult(mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        LocationListener listener = location ->
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        try {
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    request.getInterval(), 0f, listener, looper);
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
        mListeners.put(callback, listener);
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = mListeners.remove(callback);
        if (listener != null) {
            mLocationManager.removeUpdates(listener);
        }
        return Tasks.forResult(null);
    }
}
