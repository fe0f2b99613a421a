/*
 * Stand-in for the Facebook SDK's LoginManager (the Facebook app and its sign-in service are not
 * here, so nobody answers a sign-in unless a test does). Logging in starts the login screen
 * (action LOGIN_ACTION, which no app here handles) for result with request code
 * CallbackManagerImpl.LOGIN_REQUEST_CODE. The answer goes through CallbackManager.onActivityResult:
 * RESULT_OK with the extras "access_token", "user_id" and the profile fields "email", "first_name",
 * "last_name" signs in; RESULT_CANCELED cancels; anything else is an error.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {

    public static final String LOGIN_ACTION = "com.facebook.login.LOGIN";

    private static LoginManager instance;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(CallbackManagerImpl.LOGIN_REQUEST_CODE,
                (resultCode, data) -> {
                    onLoginResult(resultCode, data, callback);
                    return true;
                });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(LOGIN_ACTION);
        intent.putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        activity.startActivityForResult(intent, CallbackManagerImpl.LOGIN_REQUEST_CODE);
    }

    private void onLoginResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
            return;
        }
        if (resultCode != Activity.RESULT_OK || data == null || data.getStringExtra("access_token") == null
                || data.getStringExtra("user_id") == null) {
            callback.onError(new FacebookException("Login failed: no access token in the result"));
            return;
        }
        JSONObject profile = new JSONObject();
        try {
            for (String field : new String[]{"email", "first_name", "last_name"}) {
                if (data.hasExtra(field)) {
                    profile.put(field, data.getStringExtra(field));
                }
            }
        } catch (JSONException e) {
            callback.onError(new FacebookException(e.getMessage()));
            return;
        }
        callback.onSuccess(new LoginResult(new AccessToken(data.getStringExtra("access_token"),
                data.getStringExtra("user_id"), profile)));
    }
}
