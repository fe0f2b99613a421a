/*
 * Tracks touch and settle state as two flags, so each abstract callback fires only when its flag
 * flips. A camera move start, or a touch when a fragment is given, unsettles the map. A camera
 * idle with no finger down, or a finger release, starts the settle timer: it records the camera
 * position, then checks it again SETTLE_TIME later.
 */
package com.mivalio.mapfiles;

import android.app.Activity;
import android.os.Handler;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;

/**
 * Tells a map screen when the user touches and releases the map, and when the camera starts moving
 * (unsettled) and has stayed still for SETTLE_TIME without a finger on the map (settled).
 */
public abstract class MapStateListener {

    /**
     * Milliseconds, the unit postDelayed takes.
     */
    private static final long SETTLE_TIME = 500;

    private final GoogleMap map;
    private final Handler handler;
    private boolean mapTouched = false;
    private boolean mapSettled = false;
    /**
     * Camera position recorded when the settle timer last started.
     */
    private CameraPosition lastPosition;
    private final Runnable settleCheck = new Runnable() {
        @Override
        public void run() {
            CameraPosition currentPosition = map.getCameraPosition();
            // Settles only if the camera is unchanged since the timer started and no finger is
            // down. For example, a drag still in progress 500 ms after the timer starts leaves the
            // map unsettled.
            if (!mapTouched && currentPosition.equals(lastPosition)) {
                settleMap();
            }
        }
    };

    public MapStateListener(GoogleMap map, TouchableMapFragment touchableMapFragment, Activity activity) {
        this.map = map;
        this.handler = new Handler(activity.getMainLooper());
        map.setOnCameraMoveStartedListener(reason -> unsettleMap());
        // An idle while a finger is down starts no timer; the release starts it instead.
        map.setOnCameraIdleListener(() -> {
            if (!mapTouched) {
                runSettleTimer();
            }
        });
        // Without a fragment, no touch events arrive, so only camera idle can start the settle
        // timer.
        if (touchableMapFragment != null) {
            touchableMapFragment.setTouchListener(new TouchableMapFragment.TouchableWrapper.OnTouchListener() {
                @Override
                public void onTouch() {
                    touchMap();
                    unsettleMap();
                }

                @Override
                public void onRelease() {
                    releaseMap();
                    runSettleTimer();
                }
            });
        }
    }

    private void runSettleTimer() {
        lastPosition = map.getCameraPosition();
        // Cancels any pending check, so only the newest timer can settle the map.
        handler.removeCallbacks(settleCheck);
        handler.postDelayed(settleCheck, SETTLE_TIME);
    }

    private void touchMap() {
        if (!mapTouched) {
            mapTouched = true;
            onMapTouched();
        }
    }

    private void releaseMap() {
        if (mapTouched) {
            mapTouched = false;
            onMapReleased();
        }
    }

    private void unsettleMap() {
        if (mapSettled) {
            mapSettled = false;
            onMapUnsettled();
        }
    }

    private void settleMap() {
        if (!mapSettled) {
            mapSettled = true;
            onMapSettled();
        }
    }

    public abstract void onMapTouched();

    public abstract void onMapReleased();

    public abstract void onMapUnsettled();

    public abstract void onMapSettled();
}
