/*
 * Stand-in for the chat SDK's HippoConfig (the SDK is not served here, and its chat service is not
 * rebuilt): it opens no chat screen. It records each request to open the conversation list or a
 * chat channel, and keeps the unread count, which it reports to the listener when the listener is
 * set and whenever the count changes.
 */
package com.hippo;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HippoConfig {

    private static final String TAG = "HippoConfig";
    private static HippoConfig instance;

    private final List<String> openedConversationLists = new ArrayList<>();
    private final List<ChatByUniqueIdAttributes> openedChats = new ArrayList<>();
    private UnreadCount callbackListener;
    private int unreadCount;

    private HippoConfig() {
    }

    public static synchronized HippoConfig getInstance() {
        if (instance == null) {
            instance = new HippoConfig();
        }
        return instance;
    }

    public void setCallbackListener(UnreadCount listener) {
        callbackListener = listener;
        if (listener != null) {
            listener.count(unreadCount);
        }
    }

    public void setUnreadCount(int count) {
        unreadCount = count;
        if (callbackListener != null) {
            callbackListener.count(count);
        }
    }

    public void showConversations(Activity activity, String title) {
        Log.i(TAG, "showConversations: " + title);
        openedConversationLists.add(title);
    }

    public void openChatByUniqueId(ChatByUniqueIdAttributes attributes) {
        Log.i(TAG, "openChatByUniqueId: channel " + attributes.getChannelName());
        openedChats.add(attributes);
    }

    public List<String> getOpenedConversationLists() {
        return Collections.unmodifiableList(openedConversationLists);
    }

    public List<ChatByUniqueIdAttributes> getOpenedChats() {
        return Collections.unmodifiableList(openedChats);
    }
}
