package com.bradatro.app.presentation.ui;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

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
        // The night video player rebuilds its view for a new pick by detaching and attaching
        // itself in one transaction, which only the fragment library's first state manager does.
        FragmentManager.enableNewStateManager(false);
    }

    public static Context getAppContext() {
        return sAppContext;
    }
}
