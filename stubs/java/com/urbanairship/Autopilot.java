package com.urbanairship;

import android.app.Application;

/**
 * Stand-in for the Urban Airship SDK's Autopilot, which is served as no jar here: it only records
 * the take-off.
 */
public final class Autopilot {
    /** The application that took off last, or null before any take-off. */
    public static Application takenOffWith = null;

    public static void automaticTakeOff(Application application) {
        // Only stores the application, unlike the SDK's Autopilot, which takes off UAirship.
        takenOffWith = application;
    }
}
