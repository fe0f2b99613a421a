/*
 * Part of the backend stand-in.
 */
package com.mivalio.backend;

final class AccountsApi {

    static void register(Backend backend) {
    }
}
