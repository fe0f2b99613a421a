/*
 * createGoogleClient stores the listener and starts the sign-in activity. The host activity must
 * pass its results to onActivityResult. Only a result with this class's request code reaches the
 * listener. A failed or cancelled sign-in is logged and the listener is not called.
 */
package com.mivalio.socialLogin.google;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.mivalio.utility.Log;

/**
 * Signs in with a Google account (with its email) through the Google sign-in screen; the activity
 * hands its results to onActivityResult.
 */
public class GoogleLogin {

    /**
     * Lets onActivityResult pick its own result out of those of other requests the activity makes.
     */
    public static final int REQUEST_CODE_GOOGLE_SIGN_IN = 9001;
    private static final String TAG = GoogleLogin.class.getSimpleName();

    private final Activity activity;
    private OnGoogleLoginListener onGoogleLoginListener;

    public GoogleLogin(Activity activity) {
        this.activity = activity;
    }

    public void createGoogleClient(OnGoogleLoginListener listener) {
        onGoogleLoginListener = listener;
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        activity.startActivityForResult(GoogleSignIn.getClient(activity, options).getSignInIntent(), REQUEST_CODE_GOOGLE_SIGN_IN);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other requests are skipped, and so is any result that arrives before
        // createGoogleClient set a listener.
        if (requestCode != REQUEST_CODE_GOOGLE_SIGN_IN || onGoogleLoginListener == null) {
            return;
        }
        try {
            // getResult throws the ApiException when the sign-in did not complete, so only a real
            // account reaches the listener.
            GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
            onGoogleLoginListener.onSocialLogin(account);
        } catch (ApiException e) {
            // The status code is only logged; no callback tells the screen the sign-in failed.
            Log.e(TAG, "Google sign-in failed, status " + e.getStatusCode());
        }
    }
}
