/*
 * Receives the signed-in account from GoogleLogin.onActivityResult; failures never reach it.
 */
package com.mivalio.socialLogin.google;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

/**
 * A completed Google sign-in.
 */
public interface OnGoogleLoginListener {
    void onSocialLogin(GoogleSignInAccount account);
}
