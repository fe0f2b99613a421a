/*
 * Part of the backend stand-in.
 */
package com.mivalio.backend;

final class TaxiApi {

    static void register(Backend backend) {
    }
}
