/*
 * Part of the backend stand-in.
 */
package com.mivalio.backend;

final class TasksApi {

    static void register(Backend backend) {
    }
}
