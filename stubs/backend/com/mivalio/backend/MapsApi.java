/*
 * Part of the backend stand-in: the map-search service (JungleMapsApi) over the places of the data
 * file places.json. Reverse geocoding names the nearest place within REVERSE_GEOCODE_RADIUS_METRES;
 * text search returns the places whose address holds every word sent, with coordinates only for the
 * places the service has cached (unless skip_cache is 1), so the others need place details; the
 * distance matrix gives the straight-line distance and the time at TRAVEL_SPEED_KMPH.
 */
package com.mivalio.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

final class MapsApi {
    static final double REVERSE_GEOCODE_RADIUS_METRES = 20_000;
    static final double TRAVEL_SPEED_KMPH = 24;
    private static final double EARTH_RADIUS_METRES = 6_371_000;

    static void register(Backend backend) {
        backend.route("maps/reverse_geocode", MapsApi::reverseGeocode);
        backend.route("maps/text_search", MapsApi::textSearch);
        backend.route("maps/place_details", MapsApi::placeDetails);
        backend.route("maps/distance_matrix", MapsApi::distanceMatrix);
    }

    /** The great-circle distance between two points in metres. */
    static double distanceMetres(double fromLatitude, double fromLongitude, double toLatitude, double toLongitude) {
        double latitudeDifference = Math.toRadians(toLatitude - fromLatitude);
        double longitudeDifference = Math.toRadians(toLongitude - fromLongitude);
        double a = Math.pow(Math.sin(latitudeDifference / 2), 2)
                + Math.cos(Math.toRadians(fromLatitude)) * Math.cos(Math.toRadians(toLatitude))
                * Math.pow(Math.sin(longitudeDifference / 2), 2);
        return 2 * EARTH_RADIUS_METRES * Math.asin(Math.sqrt(a));
    }

    /** The travel time in seconds for a distance in metres. */
    static double durationSeconds(double metres) {
        return metres / (TRAVEL_SPEED_KMPH * 1000 / 3600);
    }

    private static JsonArray places() {
        return Backend.data("places.json").getAsJsonArray();
    }

    /** The address of the nearest place, at the point asked; none when no place is near. */
    private static Object reverseGeocode(Backend.Request request) throws Backend.ApiException {
        double latitude = Double.parseDouble(request.require("latitude"));
        double longitude = Double.parseDouble(request.require("longitude"));
        JsonObject nearest = null;
        double nearestDistance = REVERSE_GEOCODE_RADIUS_METRES;
        for (JsonElement element : places()) {
            JsonObject place = element.getAsJsonObject();
            double distance = distanceMetres(latitude, longitude, place.get("lat").getAsDouble(), place.get("lng").getAsDouble());
            if (distance <= nearestDistance) {
                nearest = place;
                nearestDistance = distance;
            }
        }
        JsonArray result = new JsonArray();
        if (nearest != null) {
            JsonObject prediction = new JsonObject();
            prediction.add("place_id", nearest.get("place_id"));
            prediction.add("address", nearest.get("address"));
            prediction.addProperty("lat", latitude);
            prediction.addProperty("lng", longitude);
            result.add(prediction);
        }
        return result;
    }

    private static Object textSearch(Backend.Request request) throws Backend.ApiException {
        String[] words = request.require("text").toLowerCase(Locale.ENGLISH).trim().split("\\s+");
        boolean skipCache = "1".equals(request.param("skip_cache"));
        JsonArray result = new JsonArray();
        for (JsonElement element : places()) {
            JsonObject place = element.getAsJsonObject();
            String address = place.get("address").getAsString().toLowerCase(Locale.ENGLISH);
            boolean matches = true;
            for (String word : words) {
                matches &= address.contains(word);
            }
            if (matches) {
                JsonObject prediction = new JsonObject();
                prediction.add("place_id", place.get("place_id"));
                prediction.add("address", place.get("address"));
                if (place.get("cached").getAsBoolean() && !skipCache) {
                    prediction.add("lat", place.get("lat"));
                    prediction.add("lng", place.get("lng"));
                }
                result.add(prediction);
            }
        }
        return result;
    }

    private static Object placeDetails(Backend.Request request) throws Backend.ApiException {
        String placeId = request.require("placeId");
        for (JsonElement element : places()) {
            JsonObject place = element.getAsJsonObject();
            if (place.get("place_id").getAsString().equals(placeId)) {
                JsonObject location = new JsonObject();
                location.add("lat", place.get("lat"));
                location.add("lng", place.get("lng"));
                JsonObject geometry = new JsonObject();
                geometry.add("location", location);
                JsonObject details = new JsonObject();
                details.add("place_id", place.get("place_id"));
                details.add("formatted_address", place.get("address"));
                details.add("geometry", geometry);
                JsonArray results = new JsonArray();
                results.add(details);
                JsonObject data = new JsonObject();
                data.add("results", results);
                return data;
            }
        }
        throw new Backend.ApiException(404, "No place found for " + placeId);
    }

    private static Object distanceMatrix(Backend.Request request) throws Backend.ApiException {
        double metres = distanceMetres(Double.parseDouble(request.require("originlatitude")),
                Double.parseDouble(request.require("originlongitude")),
                Double.parseDouble(request.require("destinationlatitude")),
                Double.parseDouble(request.require("destinationlongitude")));
        JsonObject data = new JsonObject();
        data.addProperty("distance", Math.round(metres));
        data.addProperty("duration", Math.round(durationSeconds(metres)));
        return data;
    }
}
