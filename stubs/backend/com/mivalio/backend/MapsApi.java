/*
 * Part of the backend stand-in.
 */
package com.mivalio.backend;

final class MapsApi {

    static void register(Backend backend) {
    }
}
