/*
 * Keeps a sensitivity value and three boolean flags for the camera screen in the app's default
 * SharedPreferences. Each write uses apply(), so later reads see the new value at once while the
 * disk write finishes in the background. The sensitivity methods use the caller's Context. The
 * flag methods use Application.getAppContext(), so the application must have set that context
 * before any of them runs.
 */
package com.bradatro.app.presentation.ui.screens.camera;

import android.content.Context;
import android.preference.PreferenceManager;

import com.bradatro.app.presentation.ui.Application;

public class CameraPreferences {

    /**
     * Keys in the shared default preferences; renaming one makes values already stored under the
     * old key unreachable.
     */
    private static final String PREF_SENSITIVITY = "sensitivity";
    private static final String PREF_PHOTO_ATTACHED = "isPhotoAttached";
    private static final String PREF_FIRST_LAUNCH = "isFirstLaunch";
    private static final String PREF_LOCATION_ASKED = "isLocationPermissionAsked";


    public static void setStoredSensitivity(Context context, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(PREF_SENSITIVITY, value).apply();
    }

    public static int getStoredSensitivity(Context context) {
        // Returns 50 when nothing is stored, including after removeStoredSensitivity.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(PREF_SENSITIVITY, 50);
    }

    public static void removeStoredSensitivity(Context context){
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(PREF_SENSITIVITY).apply();
    }

    public static void setIsPhotoAttached(boolean value) {
        PreferenceManager.getDefaultSharedPreferences(Application.getAppContext()).edit().putBoolean(PREF_PHOTO_ATTACHED, value).apply();
    }

    public static boolean isPhotoAttached() {
        // False when unset; PhotoPreviewFragment sets it back to false about one second after it
        // detaches.
        return PreferenceManager.getDefaultSharedPreferences(Application.getAppContext()).getBoolean(PREF_PHOTO_ATTACHED, false);
    }

    public static void removeIsPhotoAttached(){
        PreferenceManager.getDefaultSharedPreferences(Application.getAppContext()).edit().remove(PREF_PHOTO_ATTACHED).apply();
    }

    public static void setIsFirstLaunch(boolean value){
        PreferenceManager.getDefaultSharedPreferences(Application.getAppContext()).edit().putBoolean(PREF_FIRST_LAUNCH, value).apply();
    }

    public static boolean isFirstLaunch(){
        // Defaults to true, so a fresh install or cleared data reads as a first launch until
        // setIsFirstLaunch(false) is called.
        return PreferenceManager.getDefaultSharedPreferences(Application.getAppContext()).getBoolean(PREF_FIRST_LAUNCH, true);
    }

    public static void setIsLocationAsked(boolean value){
        PreferenceManager.getDefaultSharedPreferences(Application.getAppContext()).edit().putBoolean(PREF_LOCATION_ASKED, value).apply();
    }

    public static boolean isLocationAsked(){
        return PreferenceManager.getDefaultSharedPreferences(Application.getAppContext()).getBoolean(PREF_LOCATION_ASKED, false);
    }

}
