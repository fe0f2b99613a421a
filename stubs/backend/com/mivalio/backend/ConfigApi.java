/*
 * Part of the backend stand-in: start-up. fetch_app_config answers the one app configuration this
 * backend was started with (data/app_config.json), its update flag worked out from the app version
 * that was sent; geo/country_code finds the caller's country in a small address table
 * (data/geo_addresses.json).
 */
package com.mivalio.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public final class ConfigApi {
    /** The stand-in listens on 127.0.0.1 only, so every caller has this address. */
    private static final String CALLER_ADDRESS = "127.0.0.1";
    private static final Map<Backend, JsonObject> CONFIGS = Collections.synchronizedMap(new WeakHashMap<>());

    private ConfigApi() {
    }

    static void register(Backend backend) {
        JsonObject config = Backend.data("app_config.json").getAsJsonObject();
        CONFIGS.put(backend, config);
        backend.route("fetch_app_config", request -> appConfigFor(backend, config, request));
        backend.route("geo/country_code", ConfigApi::countryOf);
        backend.route("terms.html", request -> terms());
    }

    /** The configuration this backend answers with; a test may change it before the app asks. */
    public static JsonObject appConfig(Backend backend) {
        return CONFIGS.get(backend);
    }

    /**
     * The configuration for the app version sent: an update is forced (is_force 1) when that
     * version is below min_app_version, else it is optional (0). The terms page lies on this server.
     */
    private static JsonObject appConfigFor(Backend backend, JsonObject config, Backend.Request request) throws Backend.ApiException {
        long appVersion;
        try {
            appVersion = Long.parseLong(request.require("app_version"));
        } catch (NumberFormatException e) {
            throw new Backend.ApiException(400, "Invalid app_version");
        }
        JsonObject data;
        synchronized (config) {
            data = config.deepCopy();
        }
        long minAppVersion = Long.parseLong(data.remove("min_app_version").getAsString());
        data.addProperty("is_force", appVersion < minAppVersion ? 1 : 0);
        JsonObject contactDetails = data.getAsJsonObject("contact_details");
        contactDetails.addProperty("tnc", backend.url() + contactDetails.get("tnc").getAsString());
        return data;
    }

    /**
     * The country and continent of the address asked about (the ip parameter), else of the caller.
     * An address outside the table is refused, as a lookup service refuses an unknown one.
     */
    private static JsonObject countryOf(Backend.Request request) throws Backend.ApiException {
        String address = request.param("ip");
        if (address == null || address.isEmpty()) {
            address = CALLER_ADDRESS;
        }
        for (JsonElement element : Backend.data("geo_addresses.json").getAsJsonArray()) {
            JsonObject entry = element.getAsJsonObject();
            if (address.startsWith(entry.get("network").getAsString())) {
                JsonObject data = new JsonObject();
                data.addProperty("ip", address);
                data.add("country_code", entry.get("country_code"));
                data.add("continent_code", entry.get("continent_code"));
                return data;
            }
        }
        throw new Backend.ApiException(404, "No country found for " + address);
    }

    private static byte[] terms() {
        try {
            return Files.readAllBytes(Backend.DATA.resolve("terms.html"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
