/*
 * Part of the backend stand-in.
 */
package com.mivalio.backend;

final class PaymentsApi {

    static void register(Backend backend) {
    }
}
