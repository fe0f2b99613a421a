/*
 * Stand-in for Google sign-in's GoogleSignInClient (play-services-auth talks to the Play services
 * app and Google's sign-in service, which are not here): it only builds the intent that starts the
 * sign-in screen. See GoogleSignIn for how a result comes back.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

public class GoogleSignInClient {

    public static final String SIGN_IN_ACTION = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private final Activity activity;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Activity activity, GoogleSignInOptions options) {
        this.activity = activity;
        this.options = options;
    }

    public Intent getSignInIntent() {
        Intent intent = new Intent(SIGN_IN_ACTION);
        intent.putExtra("callingPackage", activity.getPackageName());
        intent.putExtra("config", options);
        return intent;
    }
}
