package com.mivalio.retrofit2;

import java.util.HashMap;

/**
 * Form fields of one request. Every value is sent as its text; a null value leaves the field out.
 */
public class CommonParams {
    private final HashMap<String, String> map;

    private CommonParams(Builder builder) {
        this.map = builder.map;
    }

    public HashMap<String, String> getMap() {
        return map;
    }

    public static class Builder {
        /**
         * Handed to the built CommonParams as is, so add() after build() also changes that
         * object's map.
         */
        private final HashMap<String, String> map = new HashMap<>();

        public Builder add(String key, Object value) {
            // Skipped rather than sent as "null"; repeating a key replaces its earlier value.
            if (value != null) {
                map.put(key, String.valueOf(value));
            }
            return this;
        }

        public CommonParams build() {
            return new CommonParams(this);
        }
    }
}
