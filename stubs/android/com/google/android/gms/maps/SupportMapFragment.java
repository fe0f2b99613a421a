/*
 * Stand-in for the Google Maps SDK's SupportMapFragment (the real SDK needs the Play services app):
 * an androidx Fragment whose view is a plain, map-coloured View that passes taps to its GoogleMap
 * stand-in. getMapAsync delivers the map on the main looper once the view exists.
 */
package com.google.android.gms.maps;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    private static final int MAP_BACKGROUND_COLOR = 0xffe5e3df;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<>();
    private GoogleMap map;

    public SupportMapFragment() {
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is a plain coloured View in this stub: no map is drawn, and drags and pinches
        // do not pan or zoom, unlike the Maps SDK's fragment. The touch listener consumes every
        // event, and a tap whose up stays within touch slop of its down only reaches
        // GoogleMap.dispatchClick.
        View mapView = new View(inflater.getContext());
        mapView.setBackgroundColor(MAP_BACKGROUND_COLOR);
        final GoogleMap googleMap = new GoogleMap(mapView);
        final int touchSlop = ViewConfiguration.get(inflater.getContext()).getScaledTouchSlop();
        mapView.setOnTouchListener(new View.OnTouchListener() {
            private float downX;
            private float downY;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    downX = event.getX();
                    downY = event.getY();
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                        && Math.abs(event.getX() - downX) <= touchSlop && Math.abs(event.getY() - downY) <= touchSlop) {
                    googleMap.dispatchClick((int) event.getX(), (int) event.getY());
                }
                return true;
            }
        });
        map = googleMap;
        for (OnMapReadyCallback callback : pendingCallbacks) {
            deliver(callback);
        }
        pendingCallbacks.clear();
        return mapView;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("getMapAsync() must be called on the main thread");
        }
        if (callback == null) {
            throw new NullPointerException("callback must not be null.");
        }
        if (map == null) {
            pendingCallbacks.add(callback);
        } else {
            deliver(callback);
        }
    }

    private void deliver(final OnMapReadyCallback callback) {
        final GoogleMap readyMap = map;
        handler.post(() -> callback.onMapReady(readyMap));
    }
}
