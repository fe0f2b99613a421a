/*
 * Holds two location alerts: one saying Google Play services are unavailable, and one that sends
 * the user to the system location settings. The settings alert first asks the LocationManager
 * whether GPS or network location is on, and returns without showing anything if either is.
 * Otherwise the alert opens the settings screen for a result, so the calling activity gets
 * LOCATION_SETTINGS_REQUEST_CODE when the user comes back.
 */
package com.mivalio.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

import com.mivalio.R;

/**
 * Alerts for when the device cannot supply a location.
 */
public class LocationDialogs {
    /**
     * Same request code the map screens read when the user comes back from the settings.
     */
    private static final int LOCATION_SETTINGS_REQUEST_CODE = 501;

    /**
     * A message-only alert built with this package's AlertDialog builder.
     */
    public void showGooglePlayErrorAlert(Activity activity) {
        new AlertDialog.Builder(activity)
                .message(R.string.google_play_services_unavailable_text)
                .build()
                .show();
    }

    /**
     * Offers the location settings only while every location provider is off.
     */
    public void showLocationSettingsAlert(final Activity activity) {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Either provider being on is enough to skip the dialog.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return;
        }
        new OptionsDialog.Builder(activity)
                .title(R.string.location_settings_title_text)
                .message(R.string.location_settings_message_text)
                .positiveButton(R.string.location_settings_button_text)
                .negativeButton(R.string.cancel)
                .listener(new OptionsDialog.Listener() {
                    @Override
                    public void performPositiveAction(int purpose, Bundle backpack) {
                        // Started from the activity, so the result arrives in that activity's
                        // onActivityResult.
                        activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                                LOCATION_SETTINGS_REQUEST_CODE);
                    }

                    // Cancel needs no action, because OptionsDialog dismisses itself before
                    // calling the listener.
                    @Override
                    public void performNegativeAction(int purpose, Bundle backpack) {
                    }
                })
                .build()
                .show();
    }
}
