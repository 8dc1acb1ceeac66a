/*
 * Fetches the device location, then requests weather for it and hands the reply to one registered
 * listener. loadWeather tries the cached last location first. If there is none, it asks for
 * location updates, and onLocationResult handles the first fix and then stops them. Either path
 * ends in loadWeatherByLocation, which runs the call on an IO thread and delivers the result on
 * the main thread.
 */
package com.bradatro.app.presentation.ui.network;

import android.location.Location;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.bradatro.app.presentation.ui.entities.WeatherResponse;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class WeatherManager extends LocationCallback {

    private final WeatherApi mWeatherApi;
    private final FusedLocationProviderClient mLocationProvider;
    private final LocationRequest mLocationRequest;

    /**
     * Holds only one listener. addListener replaces it and must be called before any load.
     */
    private OnLoadListener mListener;

    public interface OnLoadListener {

        void onWeatherLoaded(WeatherResponse weatherResponse);

        void onLoadingError(Throwable e);
    }

    public WeatherManager(FusedLocationProviderClient locationProvider) {
        mLocationProvider = locationProvider;
        mWeatherApi = ApiFactory.buildWeatherApi();
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Updates are requested every 30 s, but may arrive as often as every 5 s.
        mLocationRequest.setInterval(30 * 1000);
        mLocationRequest.setFastestInterval(5 * 1000);
    }

    @Override
    public void onLocationResult(LocationResult locationResult) {
        if (locationResult == null) {
            return;
        }

        Location location = locationResult.getLastLocation();
        if (location != null) {
            loadWeatherByLocation(location.getLatitude(), location.getLongitude());
        }

        // Updates are removed after the first result, even one without a location, so each
        // loadWeather call gets at most one fix.
        mLocationProvider.removeLocationUpdates(this);
    }

    public LocationRequest getLocationRequest() {
        return mLocationRequest;
    }

    public void addListener(OnLoadListener listener) {
        mListener = listener;
    }

    public void loadWeather() {
        mLocationProvider.getLastLocation().addOnSuccessListener(location -> {
            if (location != null) {
                loadWeatherByLocation(location.getLatitude(), location.getLongitude());
            } else {
                // This registers this object as the callback on the main looper, so
                // onLocationResult runs on the main thread.
                mLocationProvider.requestLocationUpdates(mLocationRequest, this, Looper.getMainLooper());
            }
        });
    }

    private void loadWeatherByLocation(double latitude, double longitude) {
        try {
            // The uid packs a leading 1 with the latitude and longitude, each from
            // Double.toString. For example, 35.5 and -97.25 give "1,35.5,-97.25".
            mWeatherApi.getWeatherInformation(String.format("1,%s,%s", latitude, longitude))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(
                            mListener::onWeatherLoaded,
                            mListener::onLoadingError
                    );
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }
}
