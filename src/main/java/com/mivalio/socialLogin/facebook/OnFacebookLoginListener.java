package com.mivalio.socialLogin.facebook;

/**
 * Outcome of a Facebook sign-in.
 */
public interface OnFacebookLoginListener {
    /**
     * type is FacebookLogin.FACEBOOK_LOGIN; onError carries no cause, which is only logged.
     */
    void onSocialLogin(int type, FacebookLoginData facebookLoginData);

    void onCancel();

    void onError();
}
