package com.google.android.gms.location;

/** Stand-in for Play services location: the answer of a settings check that passed. */
public class LocationSettingsResponse {
}
