/*
 * Stand-in for the Facebook SDK's AccessToken (the Facebook app and its sign-in service are not
 * here): the token and user id a sign-in result gave, with the profile that came with that result,
 * which GraphRequest's "me" request answers from.
 */
package com.facebook;

import org.json.JSONObject;

public final class AccessToken {

    private final String token;
    private final String userId;
    private final JSONObject profile;

    public AccessToken(String token, String userId, JSONObject profile) {
        this.token = token;
        this.userId = userId;
        this.profile = profile;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    JSONObject getProfile() {
        return profile;
    }
}
