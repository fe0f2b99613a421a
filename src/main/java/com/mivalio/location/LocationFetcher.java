package com.mivalio.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * Listens to the device's location providers and reports every fix to its listener on the main
 * thread. It starts listening when it is created; destroy() stops it and connect() starts it again.
 * The priority is a Criteria accuracy: Criteria.ACCURACY_FINE listens to GPS only, any other value
 * to GPS and the network provider. It is handed back with every fix. Callers hold the location
 * permission before creating one.
 */
public class LocationFetcher {

    private final LocationManager locationManager;
    private final OnLocationChangedListener listener;
    private final long interval;
    private final int priority;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Each fix is handed back with this fetcher's priority, so one listener serving
            // several fetchers can tell them apart.
            listener.onLocationChanged(location, priority);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * @param context an Activity (or other Context) that is itself the OnLocationChangedListener
     */
    public LocationFetcher(Context context, long interval, int priority) {
        // Throws ClassCastException when the context does not implement OnLocationChangedListener.
        this(context, (OnLocationChangedListener) context, interval, priority);
    }

    public LocationFetcher(Context context, OnLocationChangedListener listener, long interval, int priority) {
        // Uses the application context so the manager does not hold on to an Activity.
        this.locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        this.listener = listener;
        this.interval = interval;
        this.priority = priority;
        connect();
    }

    @SuppressLint("MissingPermission")
    public void connect() {
        // Removing first lets connect() be called repeatedly, even while already listening;
        // registration starts afresh each time.
        locationManager.removeUpdates(locationListener);
        // A minimum distance of 0 delivers fixes at the interval even without movement. The main
        // looper makes callbacks run on the UI thread.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, interval, 0f, locationListener, Looper.getMainLooper());
        // The network provider is only requested when the device lists it, because requesting a
        // provider that does not exist throws IllegalArgumentException.
        if (priority != Criteria.ACCURACY_FINE && locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, interval, 0f, locationListener, Looper.getMainLooper());
        }
    }

    public void destroy() {
        locationManager.removeUpdates(locationListener);
    }

    public interface OnLocationChangedListener {
        void onLocationChanged(Location location, int priority);
    }
}
