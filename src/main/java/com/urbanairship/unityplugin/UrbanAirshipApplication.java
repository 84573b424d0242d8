/*
 * Application subclass whose onCreate runs the base setup first and then starts the Urban Airship
 * Autopilot when the process starts.
 */
package com.urbanairship.unityplugin;

import android.app.Application;

import com.urbanairship.Autopilot;

public class UrbanAirshipApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        /*
         ** Create Autopilot instance
         */
        Autopilot.automaticTakeOff(this);
    }
}
