/*
 * Starts at high accuracy, unlike Play services' create(), which starts at balanced power
 * accuracy.
 */
package com.google.android.gms.location;

/** Stand-in for Play services location: how often, and how precisely, updates are wanted. */
public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private int mPriority = PRIORITY_HIGH_ACCURACY;
    private long mInterval = 60 * 60 * 1000;
    private long mFastestInterval = mInterval / 6;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        mPriority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        mFastestInterval = millis;
        return this;
    }

    public long getInterval() {
        return mInterval;
    }
}
