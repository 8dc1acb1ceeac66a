package com.google.android.gms.location;

import com.google.android.gms.common.api.CommonStatusCodes;

/** Stand-in for Play services location: the settings check's status codes. */
public final class LocationSettingsStatusCodes extends CommonStatusCodes {

    private LocationSettingsStatusCodes() {
    }
}
