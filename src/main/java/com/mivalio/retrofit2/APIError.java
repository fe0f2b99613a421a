package com.mivalio.retrofit2;

/**
 * A failed request as the screens see it: the server's status and message, or 900 with a
 * readable description when the request never got an answer.
 */
public class APIError {
    private final int statusCode;
    private final String message;

    /**
     * statusCode is not checked; 900 is the app's own code for no answer, not an HTTP status.
     */
    public APIError(int statusCode, String message) {
        this.statusCode = statusCode;
        this.message = message;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        return message;
    }
}
