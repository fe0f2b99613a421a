package com.mivalio.mapfiles;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.mivalio.appdata.Dependencies;
import com.mivalio.models.BaseModel;
import com.mivalio.models.jungleworks.DistanceMatrix;
import com.mivalio.retrofit2.APIError;
import com.mivalio.retrofit2.CommonParamJson;
import com.mivalio.retrofit2.ResponseResolver;
import com.mivalio.retrofit2.RestClient;
import com.mivalio.utility.placeapi.ApiCallBack;
import com.mivalio.utility.placeapi.AutoComplete;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * Helpers for the map screens: the map service's common request fields, reverse geocoding, and
 * distance, bearing and marker rotation.
 */
public class MapUtils {

    private static final long MARKER_ROTATION_DURATION = 1000;
    /**
     * About 60 frames per second.
     */
    private static final long FRAME_DELAY = 16;
    /**
     * Shared by all markers: while any marker is turning, calls for every marker are skipped.
     */
    private static boolean isMarkerRotating = false;

    private MapUtils() {
    }

    /**
     * Adds the fields every map-service request carries: the caller's access token, the device
     * language for the returned addresses, and under "options" the device's region, which biases
     * searches and geocoding toward it.
     */
    public static CommonParamJson.Builder getJungleMapParams(Context context, CommonParamJson.Builder builder) {
        JSONObject options = new JSONObject();
        try {
            // The default locale's country code. It is empty when the locale has no country.
            options.put("region", Locale.getDefault().getCountry());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return builder.add("access_token", Dependencies.getAccessToken(context))
                .add("language", Locale.getDefault().getLanguage())
                .add("options", options);
    }

    /**
     * Reverse geocodes a point. The first answer is handed back with its coordinates set (the
     * service's own when it gives them, else the point asked for); no answer is a failure.
     */
    public static void getAddressFromJungleMapApi(Activity activity, final LatLng latLng, final ApiCallBack<AutoComplete.Predictions> callBack) {
        CommonParamJson.Builder builder = new CommonParamJson.Builder()
                .add("latitude", latLng.latitude)
                .add("longitude", latLng.longitude);
        RestClient.getJungleMapsApi().getAddressFromLatLng(getJungleMapParams(activity, builder).build().getMap())
                .enqueue(new ResponseResolver<BaseModel>(activity, false, false) {
                    @Override
                    public void success(BaseModel baseModel) {
                        AutoComplete.Predictions[] predictions = baseModel.toResponseModel(AutoComplete.Predictions[].class);
                        if (predictions == null || predictions.length == 0) {
                            callBack.onFailure("No address found");
                            return;
                        }
                        AutoComplete.Predictions prediction = predictions[0];
                        // The service's coordinates are preferred. When either is missing, the
                        // point asked for is used, so the caller always gets a LatLng.
                        if (prediction.getLat() != null && prediction.getLng() != null) {
                            prediction.setLatLng(new LatLng(prediction.getLat(), prediction.getLng()));
                        } else {
                            prediction.setLatLng(latLng);
                        }
                        callBack.onDataObtained(prediction);
                    }

                    @Override
                    public void failure(APIError error) {
                        callBack.onFailure(error.getMessage());
                    }
                });
    }

    /**
     * @return the travel time and road distance, e.g. "12 min (3.4 km)"
     */
    public static String getDistanceInTextFormat(DistanceMatrix.Data data) {
        // Duration is in seconds and rounded up: 61 s gives 2 min. Distance is in metres: 3400
        // gives 3.4 km.
        long minutes = (long) Math.ceil(data.getDuration() / 60.0);
        // The default locale may write the decimal with a comma, e.g. "3,4 km".
        return String.format(Locale.getDefault(), "%d min (%.1f km)", minutes, data.getDistance() / 1000.0);
    }

    /**
     * @return the straight-line distance between the two points in metres
     */
    public static double distance(LatLng from, LatLng to) {
        float[] results = new float[1];
        // Only the distance is wanted, so the results array has a single slot.
        Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, results);
        return results[0];
    }

    /**
     * @return the initial compass bearing from begin to end in degrees, 0 to 360 clockwise from north
     */
    public static float getBearing(LatLng begin, LatLng end) {
        double beginLatitude = Math.toRadians(begin.latitude);
        double endLatitude = Math.toRadians(end.latitude);
        double longitudeDifference = Math.toRadians(end.longitude - begin.longitude);
        double y = Math.sin(longitudeDifference) * Math.cos(endLatitude);
        double x = Math.cos(beginLatitude) * Math.sin(endLatitude)
                - Math.sin(beginLatitude) * Math.cos(endLatitude) * Math.cos(longitudeDifference);
        // atan2 gives -180 to 180 degrees. Adding 360 and taking the remainder maps this to 0 to
        // 360, so -90 becomes 270.
        return (float) ((Math.toDegrees(Math.atan2(y, x)) + 360.0) % 360.0);
    }

    /**
     * Turns the marker to the given rotation over one second, the short way round. A turn asked for
     * while another is running is skipped.
     */
    public static void rotateMarker(final Marker marker, final float toRotation) {
        if (marker == null || isMarkerRotating) {
            return;
        }
        isMarkerRotating = true;
        final Handler handler = new Handler(Looper.getMainLooper());
        final long start = SystemClock.uptimeMillis();
        final float startRotation = marker.getRotation();
        // Gives the shortest signed turn, in -180 to 180. From 350 to 10: (-340 % 360 + 540) % 360
        // - 180 = 20. Adding 540 offsets Java's negative remainder.
        final float turn = ((toRotation - startRotation) % 360f + 540f) % 360f - 180f;
        final Interpolator interpolator = new LinearInterpolator();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The elapsed fraction of the duration is capped at 1, so the last frame lands
                // exactly on the target.
                float t = interpolator.getInterpolation(Math.min(1f, (float) (SystemClock.uptimeMillis() - start) / MARKER_ROTATION_DURATION));
                // startRotation plus the turn can leave 0 to 360, so it is wrapped back: 350 + 20
                // gives 10.
                marker.setRotation(((startRotation + t * turn) % 360f + 360f) % 360f);
                if (t < 1f) {
                    handler.postDelayed(this, FRAME_DELAY);
                } else {
                    // The flag is cleared only when this rotation reaches its end.
                    isMarkerRotating = false;
                }
            }
        });
    }
}
