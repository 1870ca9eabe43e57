package com.dordadex.rsapinstall;

import android.app.Application;
import android.content.Context;

public class InstallerApplication extends Application {
    /**
     * Null until onCreate runs.
     */
    private static Context context;

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The application context outlives activities, so keeping it static holds no activity.
        context = getApplicationContext();
    }
}
