package com.bradatro.app.presentation.ui;

import android.content.Context;

/**
 * Keeps the application context for the classes that read preferences and resources without a
 * Context of their own.
 */
public class Application extends android.app.Application {

    private static Context sAppContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sAppContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return sAppContext;
    }
}
