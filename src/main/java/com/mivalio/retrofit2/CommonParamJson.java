package com.mivalio.retrofit2;

import com.google.gson.JsonParser;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * Body of a JSON request. Values keep their type (numbers stay numbers); org.json objects and
 * arrays are sent as the JSON they hold. Every build() shares the builder's map, so a change made
 * to one built map reaches the next request built from the same builder.
 */
public class CommonParamJson {
    private final HashMap<String, Object> map;

    private CommonParamJson(Builder builder) {
        this.map = builder.map;
    }

    public HashMap<String, Object> getMap() {
        return map;
    }

    public static class Builder {
        private final HashMap<String, Object> map = new HashMap<>();

        public Builder add(String key, Object value) {
            // Passes through text so Gson sees a JsonElement; otherwise a JSONObject would be sent
            // as its internal fields instead of the JSON it holds.
            if (value instanceof JSONObject || value instanceof JSONArray) {
                map.put(key, JsonParser.parseString(value.toString()));
            } else if (value != null) {
                map.put(key, value);
            }
            return this;
        }

        public CommonParamJson build() {
            return new CommonParamJson(this);
        }
    }
}
