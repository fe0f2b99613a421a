package com.mivalio.fcm;

/**
 * Result of a push token request.
 */
public interface FCMTokenInterface {
    void onTokenReceived(String token);

    /**
     * Called only after the last retry fails; no cause is passed on.
     */
    void onFailure();
}
