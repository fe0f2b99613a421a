/*
 * Stand-in for the chat SDK's ChatByUniqueIdAttributes (the SDK is not served here): which chat
 * channel to open, and between whom.
 */
package com.hippo;

import java.util.ArrayList;

public class ChatByUniqueIdAttributes {

    private final String transactionId;
    private final String userUniqueKey;
    private final ArrayList<String> otherUserUniqueKeys;
    private final String channelName;
    private final ArrayList<String> tags;

    private ChatByUniqueIdAttributes(Builder builder) {
        transactionId = builder.transactionId;
        userUniqueKey = builder.userUniqueKey;
        otherUserUniqueKeys = builder.otherUserUniqueKeys;
        channelName = builder.channelName;
        tags = builder.tags;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getUserUniqueKey() {
        return userUniqueKey;
    }

    public ArrayList<String> getOtherUserUniqueKeys() {
        return otherUserUniqueKeys;
    }

    public String getChannelName() {
        return channelName;
    }

    public ArrayList<String> getTags() {
        return tags;
    }

    public static class Builder {
        private String transactionId;
        private String userUniqueKey;
        private ArrayList<String> otherUserUniqueKeys = new ArrayList<>();
        private String channelName;
        private ArrayList<String> tags = new ArrayList<>();

        public Builder setTransactionId(String transactionId) {
            this.transactionId = transactionId;
            return this;
        }

        public Builder setUserUniqueKey(String userUniqueKey) {
            this.userUniqueKey = userUniqueKey;
            return this;
        }

        public Builder setOtherUserUniqueKeys(ArrayList<String> otherUserUniqueKeys) {
            this.otherUserUniqueKeys = otherUserUniqueKeys;
            return this;
        }

        public Builder setChannelName(String channelName) {
            this.channelName = channelName;
            return this;
        }

        public Builder setTags(ArrayList<String> tags) {
            this.tags = tags;
            return this;
        }

        public ChatByUniqueIdAttributes build() {
            return new ChatByUniqueIdAttributes(this);
        }
    }
}
