/*
 * Requests the push token asynchronously through PushTokenProvider and reports the result to an
 * FCMTokenInterface. Each failure is logged and starts a new request with the retry count raised
 * by one. The callback's onFailure therefore comes only after the first try and MAX_RETRIES
 * retries, six requests in all.
 */
package com.mivalio.fcm;

import android.app.Activity;

import com.google.firebase.messaging.PushTokenProvider;
import com.mivalio.utility.Log;

/**
 * Fetches this install's push token. A failed request is retried up to MAX_RETRIES times before the
 * caller is told of the failure.
 */
public class FCMInstanceIdService {

    private static final String TAG = FCMInstanceIdService.class.getSimpleName();
    private static final int MAX_RETRIES = 5;

    private FCMInstanceIdService() {
    }

    public static void setCallback(FCMTokenInterface callback, Activity activity) {
        requestToken(callback, activity, 0);
    }

    private static void requestToken(final FCMTokenInterface callback, final Activity activity, final int retries) {
        PushTokenProvider.getToken(activity, new PushTokenProvider.Callback() {
            @Override
            public void onToken(String token) {
                callback.onTokenReceived(token);
            }

            @Override
            public void onFailure(Exception exception) {
                Log.e(TAG, "Push token request failed: " + exception.getMessage());
                // Attempts follow one another with no delay; each new request starts from inside
                // the previous failure callback.
                if (retries < MAX_RETRIES) {
                    requestToken(callback, activity, retries + 1);
                } else {
                    callback.onFailure();
                }
            }
        });
    }
}
