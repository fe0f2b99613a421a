/*
 * Call order: loginViaFacebook stores the listener and returns the CallbackManager the activity
 * must feed from onActivityResult. doLogin then opens the Facebook login screen. A successful
 * login starts an asynchronous "me" request whose JSON becomes a FacebookLoginData. The listener
 * hears one of onSocialLogin, onCancel or onError for each attempt.
 */
package com.mivalio.socialLogin.facebook;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.mivalio.utility.Log;

import java.util.Arrays;

/**
 * Signs in with Facebook: the login screen gives an access token, and the "me" request then gives
 * the account's email and name.
 */
public class FacebookLogin {

    /**
     * Type code passed to onSocialLogin, so the listener can tell this sign-in source apart.
     */
    public static final int FACEBOOK_LOGIN = 1;
    private static final String TAG = FacebookLogin.class.getSimpleName();

    private final Activity activity;
    private OnFacebookLoginListener onFacebookLoginListener;

    public FacebookLogin(Activity activity) {
        this.activity = activity;
    }

    /**
     * Registers the listener for the sign-in outcome.
     *
     * @return the manager the activity hands its results to in onActivityResult
     */
    public CallbackManager loginViaFacebook(OnFacebookLoginListener listener) {
        // loginViaFacebook must run before doLogin, because every callback below calls this
        // listener.
        onFacebookLoginListener = listener;
        CallbackManager callbackManager = CallbackManager.Factory.create();
        // Registers on the LoginManager singleton, tied to the returned CallbackManager.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                fetchUserData(loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {
                onFacebookLoginListener.onCancel();
            }

            @Override
            public void onError(FacebookException error) {
                Log.e(TAG, "Facebook login failed: " + error.getMessage());
                onFacebookLoginListener.onError();
            }
        });
        return callbackManager;
    }

    public void doLogin() {
        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile", "email"));
    }

    private void fetchUserData(AccessToken accessToken) {
        GraphRequest request = GraphRequest.newMeRequest(accessToken, (object, response) -> {
            // The object is null when the graph request failed, and that is reported as a login
            // error.
            if (object == null) {
                onFacebookLoginListener.onError();
                return;
            }
            // optString gives "" for an absent field, for example the email of an account that did
            // not grant it.
            onFacebookLoginListener.onSocialLogin(FACEBOOK_LOGIN, new FacebookLoginData(object.optString("id"),
                    object.optString("email"), object.optString("first_name"), object.optString("last_name")));
        });
        Bundle parameters = new Bundle();
        // Asks the graph for only these four fields, the ones read above.
        parameters.putString("fields", "id,email,first_name,last_name");
        request.setParameters(parameters);
        request.executeAsync();
    }
}
