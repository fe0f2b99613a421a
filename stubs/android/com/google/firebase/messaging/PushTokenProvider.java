/*
 * Stand-in for Firebase Cloud Messaging's registration token (firebase-messaging is not served here
 * and its push service is not rebuilt): each install gets one random token, kept in its own
 * preferences and handed out asynchronously on the main looper. A test can make the service
 * unavailable with setAvailable(false); requests then fail with SERVICE_NOT_AVAILABLE.
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.security.SecureRandom;

public final class PushTokenProvider {

    public interface Callback {
        void onToken(String token);

        void onFailure(Exception exception);
    }

    private static final String PREFERENCES = "push_token_provider";
    private static final String KEY_TOKEN = "token";
    private static final char[] TOKEN_CHARACTERS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".toCharArray();
    private static volatile boolean available = true;

    private PushTokenProvider() {
    }

    public static void setAvailable(boolean isAvailable) {
        available = isAvailable;
    }

    public static void getToken(final Context context, final Callback callback) {
        final Context appContext = context.getApplicationContext();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!available) {
                callback.onFailure(new IOException("SERVICE_NOT_AVAILABLE"));
                return;
            }
            callback.onToken(tokenOf(appContext));
        });
    }

    private static synchronized String tokenOf(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String token = preferences.getString(KEY_TOKEN, null);
        // Once stored, this token is handed out unchanged; real FCM registration tokens can be
        // rotated by the service.
        if (token == null) {
            SecureRandom random = new SecureRandom();
            StringBuilder builder = new StringBuilder(152);
            for (int i = 0; i < 152; i++) {
                builder.append(TOKEN_CHARACTERS[random.nextInt(TOKEN_CHARACTERS.length)]);
            }
            token = builder.toString();
            preferences.edit().putString(KEY_TOKEN, token).apply();
        }
        return token;
    }
}
