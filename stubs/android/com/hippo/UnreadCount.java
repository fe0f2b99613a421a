/*
 * Stand-in for the chat SDK's UnreadCount listener (the SDK is not served here).
 */
package com.hippo;

public interface UnreadCount {
    void count(int count);
}
