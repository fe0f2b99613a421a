package com.mivalio.appdata;

/**
 * Status values of the server envelope, plus the one the app gives a request that got no answer.
 */
public interface Codes {

    enum StatusCode {
        ACTION_COMPLETE(200),
        /**
         * The request was understood but refused; the message says why (for a social login: no
         * account exists yet for that identity).
         */
        SHOW_ERROR_MESSAGE(201),
        /**
         * This code is set by the app itself and never comes from a server answer, so keep it
         * apart from the server's codes.
         */
        NETWORK_ERROR(900);

        private final int statusCode;

        StatusCode(int statusCode) {
            this.statusCode = statusCode;
        }

        public int getStatusCode() {
            return statusCode;
        }
    }
}
