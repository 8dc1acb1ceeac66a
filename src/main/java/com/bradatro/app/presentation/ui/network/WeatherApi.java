/*
 * Declares the single weather endpoint, which the Retrofit client in ApiFactory implements.
 */
package com.bradatro.app.presentation.ui.network;

import com.bradatro.app.presentation.ui.entities.WeatherResponse;

import io.reactivex.Single;

import retrofit2.http.GET;
import retrofit2.http.Query;

public interface WeatherApi {

    /**
     * The "." path resolves to the base URL itself, so each request is that URL plus a uid query
     * parameter.
     */
    @GET(".")
    Single<WeatherResponse> getWeatherInformation(@Query("uid") String uid);

}
