/*
 * Holds one process-wide initialized flag, reset to false in onCreate and changed through its
 * setter.
 */
package com.brasanor.guard;

import android.app.Application;

public class BrasaNorApplication extends Application {

    private boolean initialized;

    public void setInitialized(boolean initialized)
    {
        this.initialized = initialized;
    }

    public boolean isInitialized()
    {
        return initialized;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        initialized = false;
    }
}
