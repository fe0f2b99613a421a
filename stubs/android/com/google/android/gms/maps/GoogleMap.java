/*
 * Stand-in for the Google Maps SDK's GoogleMap (the real SDK needs the Play services app): no tiles
 * are drawn. It keeps the camera, the markers, polylines and circles added to it (readable through
 * getMarkers, getPolylines and getCircles), the style and the listeners. Camera moves run the same
 * listener sequence as the real map: move started at once, idle on the main looper afterwards; an
 * animation lasts ANIMATION_DURATION_MS and is cancelled by the next camera change.
 */
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;

    static final long ANIMATION_DURATION_MS = 300;
    private static final float MIN_ZOOM = 2.0f;
    private static final float MAX_ZOOM = 21.0f;
    private static final String TAG = "GoogleMap";

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final View mapView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0.0, 0.0), MIN_ZOOM, 0f, 0f);
    private int mapType = MAP_TYPE_NORMAL;
    private MapStyleOptions mapStyle;
    private boolean myLocationEnabled;
    private OnMapClickListener onMapClickListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnCameraMoveStartedListener onCameraMoveStartedListener;
    private OnCameraIdleListener onCameraIdleListener;
    private Runnable runningAnimation;
    private CancelableCallback runningAnimationCallback;

    GoogleMap(View mapView) {
        this.mapView = mapView;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public Projection getProjection() {
        return new Projection(cameraPosition, mapView.getWidth(), mapView.getHeight(),
                mapView.getResources().getDisplayMetrics().density);
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition target = clamp(update.apply(cameraPosition, getProjection()));
        cancelAnimation();
        cameraPosition = target;
        notifyMoveStarted();
        handler.post(this::notifyIdleIfStill);
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, null);
    }

    public void animateCamera(CameraUpdate update, final CancelableCallback callback) {
        final CameraPosition target = clamp(update.apply(cameraPosition, getProjection()));
        cancelAnimation();
        notifyMoveStarted();
        runningAnimationCallback = callback;
        // Here the camera jumps to the target only when this delayed runnable runs, so
        // getCameraPosition returns the old camera for the whole animation. The Maps SDK instead
        // moves the camera through intermediate positions and reports them to an onCameraMove
        // listener, which this class does not have.
        runningAnimation = new Runnable() {
            @Override
            public void run() {
                runningAnimation = null;
                runningAnimationCallback = null;
                cameraPosition = target;
                if (callback != null) {
                    callback.onFinish();
                }
                notifyIdleIfStill();
            }
        };
        handler.postDelayed(runningAnimation, ANIMATION_DURATION_MS);
    }

    public void stopAnimation() {
        cancelAnimation();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options);
        circles.add(circle);
        return circle;
    }

    public void clear() {
        markers.clear();
        polylines.clear();
        circles.clear();
    }

    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    public List<Polyline> getPolylines() {
        return Collections.unmodifiableList(polylines);
    }

    public List<Circle> getCircles() {
        return Collections.unmodifiableList(circles);
    }

    public boolean setMapStyle(MapStyleOptions style) {
        if (style == null) {
            mapStyle = null;
            return true;
        }
        try {
            new JSONArray(style.getJson());
        } catch (JSONException e) {
            Log.e(TAG, "Failed to parse the map style: " + e.getMessage());
            return false;
        }
        mapStyle = style;
        return true;
    }

    public MapStyleOptions getMapStyle() {
        return mapStyle;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        Context context = mapView.getContext();
        if (enabled && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        myLocationEnabled = enabled;
    }

    /** Calls back once the map view has been laid out with a size, which is when this map is ready to show. */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        if (callback == null) {
            return;
        }
        if (mapView.getWidth() > 0 && mapView.getHeight() > 0) {
            handler.post(callback::onMapLoaded);
            return;
        }
        mapView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (right - left > 0 && bottom - top > 0) {
                    view.removeOnLayoutChangeListener(this);
                    handler.post(callback::onMapLoaded);
                }
            }
        });
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        onCameraMoveStartedListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    /**
     * A tap on the map view at a screen point: the top-most marker within reach of it, which the
     * camera centres on unless the marker listener consumes the tap, or else the map itself.
     */
    void dispatchClick(int x, int y) {
        float reach = 24 * mapView.getResources().getDisplayMetrics().density;
        Projection projection = getProjection();
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            Point point = projection.toScreenLocation(marker.getPosition());
            if (Math.abs(point.x - x) <= reach && Math.abs(point.y - y) <= reach) {
                if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(marker)) {
                    // When there is no marker listener, or it returns false, only the camera move
                    // happens here. In the Maps SDK the default for such a tap also opens the
                    // marker's info window.
                    animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
                }
                return;
            }
        }
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(projection.fromScreenLocation(new Point(x, y)));
        }
    }

    private CameraPosition clamp(CameraPosition position) {
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom));
        if (zoom == position.zoom) {
            return position;
        }
        return new CameraPosition.Builder(position).zoom(zoom).build();
    }

    private void cancelAnimation() {
        if (runningAnimation == null) {
            return;
        }
        handler.removeCallbacks(runningAnimation);
        runningAnimation = null;
        CancelableCallback callback = runningAnimationCallback;
        runningAnimationCallback = null;
        if (callback != null) {
            callback.onCancel();
        }
    }

    private void notifyMoveStarted() {
        if (onCameraMoveStartedListener != null) {
            onCameraMoveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        }
    }

    private void notifyIdleIfStill() {
        if (runningAnimation == null && onCameraIdleListener != null) {
            onCameraIdleListener.onCameraIdle();
        }
    }
}
