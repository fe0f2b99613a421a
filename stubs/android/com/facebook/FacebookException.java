/*
 * Stand-in for the Facebook SDK's FacebookException (the Facebook app and its sign-in service are
 * not here).
 */
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
