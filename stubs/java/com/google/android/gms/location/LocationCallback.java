package com.google.android.gms.location;

/** Stand-in for Play services location: receives location updates. */
public abstract class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}
