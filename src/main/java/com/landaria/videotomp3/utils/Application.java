/*
 * Exposes the running Application through a static reference set in onCreate.
 */
package com.landaria.videotomp3.utils;

/**
 * The app's Application; it keeps its instance for PrefsUtils.
 */
public class Application extends android.app.Application {
    private static Application instance;

    public static Application getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null until this line has run.
        instance = this;
    }
}
