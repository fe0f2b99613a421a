/*
 * Part of the backend stand-in.
 */
package com.mivalio.backend;

final class CatalogueApi {

    static void register(Backend backend) {
    }
}
