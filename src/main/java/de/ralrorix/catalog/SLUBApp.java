package de.ralrorix.catalog;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for the classes that have none at hand.
 */
public class SLUBApp extends Application {

    private static Context sContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return sContext;
    }
}
