package com.google.android.gms.location;

import android.content.Context;

/**
 * Stand-in for Play services location (its host, the Play services app, can't be had here): the
 * clients answer from the device's own LocationManager.
 */
public final class LocationServices {

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }

    public static SettingsClient getSettingsClient(Context context) {
        return new SettingsClient(context);
    }
}
