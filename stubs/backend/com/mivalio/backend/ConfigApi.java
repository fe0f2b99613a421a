/*
 * Part of the backend stand-in.
 */
package com.mivalio.backend;

final class ConfigApi {

    static void register(Backend backend) {
    }
}
