/*
 * Builds one shared Retrofit weather client, created lazily on first use. buildWeatherApi builds
 * the Retrofit instance, which takes its base URL from the build config and gets its HTTP client
 * from getClient. That client is cached in the same lazy way. Responses are parsed by Gson, and
 * calls come back as RxJava 2 types.
 */
package com.bradatro.app.presentation.ui.network;

import com.bradatro.app.presentation.BuildConfig;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiFactory {
    private static volatile WeatherApi sWeatherApi = null;
    private static OkHttpClient sClient = null;

    /**
     * Double-checked locking: the volatile field is read once into a local, and the lock is taken
     * only while it is still null. This way concurrent first callers create exactly one instance.
     */
    public static WeatherApi buildWeatherApi() {
        WeatherApi localInstance = sWeatherApi;
        if (localInstance == null) {
            synchronized (ApiFactory.class) {
                localInstance = sWeatherApi;
                if (localInstance == null) {
                    // buildRetrofit calls getClient, which locks the same class monitor again;
                    // Java monitors are reentrant, so this nested lock does not deadlock.
                    sWeatherApi = localInstance = buildRetrofit().create(WeatherApi.class);
                }
            }
        }
        return localInstance;
    }

    private static Retrofit buildRetrofit() {
        return new Retrofit.Builder()
                .baseUrl(BuildConfig.API_ENDPOINT)
                .client(getClient())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
    }

    /**
     * Uses the same lazy, lock-guarded pattern as buildWeatherApi, so the HTTP client is built
     * once and reused.
     */
    private static OkHttpClient getClient() {
        OkHttpClient localInstance = sClient;
        if (localInstance == null) {
            synchronized (ApiFactory.class) {
                localInstance = sClient;
                if (localInstance == null) {
                    sClient = localInstance = buildClient();
                }
            }
        }
        return localInstance;
    }

    private static OkHttpClient buildClient() {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // Debug builds log headers and full bodies of every request and response; release builds,
        // whose requests carry the user's location, log nothing.
        logging.level(BuildConfig.DEBUG ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);

        return new OkHttpClient.Builder()
                .addInterceptor(logging)
                .build();
    }

}
