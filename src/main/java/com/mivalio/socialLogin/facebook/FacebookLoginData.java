/*
 * Immutable holder of one Facebook sign-in. It is Serializable, so it can travel in an Intent or
 * Bundle. Values that Facebook left out arrive as empty strings from FacebookLogin.
 */
package com.mivalio.socialLogin.facebook;

import java.io.Serializable;

/**
 * The Facebook account a sign-in gave: its user id and the profile fields the app asks for.
 */
public class FacebookLoginData implements Serializable {

    private final String socialUserID;
    private final String email;
    private final String firstName;
    private final String lastName;

    public FacebookLoginData(String socialUserID, String email, String firstName, String lastName) {
        this.socialUserID = socialUserID;
        this.email = email;
        this.firstName = firstName;
        this.lastName = lastName;
    }

    public String getSocialUserID() {
        return socialUserID;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    @Override
    public String toString() {
        // The text includes the email and names, so logging this object writes them out.
        return "FacebookLoginData{socialUserID='" + socialUserID + "', email='" + email + "', firstName='" + firstName
                + "', lastName='" + lastName + "'}";
    }
}
