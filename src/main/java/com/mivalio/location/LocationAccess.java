package com.mivalio.location;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

/**
 * Sends the user to the device's location settings to switch location on. The screen that asked
 * gets the answer in onActivityResult with REQUEST_CODE_LOCATION_SETTINGS.
 */
public class LocationAccess {

    public static final int REQUEST_CODE_LOCATION_SETTINGS = 501;

    private LocationAccess() {
    }

    public static void showImproveAccuracyDialog(Activity activity) {
        // The settings screen returns whether or not location was switched on, so the caller
        // checks the provider again in onActivityResult.
        activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_CODE_LOCATION_SETTINGS);
    }
}
