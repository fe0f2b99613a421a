/*
 * Part of the backend stand-in: the taxi home and booking. The forms (super categories) are the
 * user's (Users.User.superCategories), the taxi categories and their fares come from
 * categories.json and the taxis from taxis.json. A fare is the category's base fare plus its
 * per-kilometre fare over the straight-line trip and its per-minute fare over the trip's time at
 * MapsApi.TRAVEL_SPEED_KMPH. A booked task goes to the shared Tasks store; when the app asks for
 * the details of a new auto-assigned task (TasksApi's get_job_details calls assignDriver), the
 * nearest taxi of its category within TAXI_RADIUS_METRES accepts it. The bill of an order
 * (get_bill_breakdown) is its products' total (CatalogueApi.orderAmount) with the promo's discount.
 */
package com.mivalio.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class TaxiApi {
    static final double TAXI_RADIUS_METRES = 5_000;
    static final int STATUS_ACCEPTED = 7;

    static void register(Backend backend) {
        backend.route("get_super_categories", request -> request.user(backend).superCategories);
        backend.route("get_taxi_categories", request -> {
            request.user(backend);
            return taxiCategories(Double.parseDouble(request.require("latitude")), Double.parseDouble(request.require("longitude")));
        });
        backend.route("fare_estimate", request -> {
            request.user(backend);
            return fareEstimate(request);
        });
        backend.route("get_bill_breakdown", request -> {
            request.user(backend);
            return PaymentsApi.bill(CatalogueApi.orderAmount(request.require("job_description")), request);
        });
        backend.route("create_task", request -> createTask(backend, request.user(backend), request));
    }

    /** Each category with its taxis near the point. */
    private static JsonArray taxiCategories(double latitude, double longitude) {
        JsonArray categories = Backend.data("categories.json").getAsJsonArray();
        for (JsonElement element : categories) {
            JsonObject category = element.getAsJsonObject();
            JsonArray taxis = new JsonArray();
            for (JsonObject taxi : taxisNear(category.get("category_id").getAsString(), latitude, longitude)) {
                JsonObject shown = new JsonObject();
                shown.addProperty("latitude", taxi.get("latitude").getAsString());
                shown.addProperty("longitude", taxi.get("longitude").getAsString());
                shown.add("bearing", taxi.get("bearing"));
                taxis.add(shown);
            }
            category.add("taxis", taxis);
        }
        return categories;
    }

    /** The taxis of the category within TAXI_RADIUS_METRES of the point, nearest first. */
    private static List<JsonObject> taxisNear(String categoryId, double latitude, double longitude) {
        List<JsonObject> taxis = new ArrayList<>();
        for (JsonElement element : Backend.data("taxis.json").getAsJsonArray()) {
            JsonObject taxi = element.getAsJsonObject();
            if (taxi.get("category_id").getAsString().equals(categoryId)
                    && distanceTo(taxi, latitude, longitude) <= TAXI_RADIUS_METRES) {
                taxis.add(taxi);
            }
        }
        taxis.sort((first, second) -> Double.compare(distanceTo(first, latitude, longitude), distanceTo(second, latitude, longitude)));
        return taxis;
    }

    private static double distanceTo(JsonObject taxi, double latitude, double longitude) {
        return MapsApi.distanceMetres(latitude, longitude, taxi.get("latitude").getAsDouble(), taxi.get("longitude").getAsDouble());
    }

    private static JsonObject category(String categoryId) throws Backend.ApiException {
        for (JsonElement element : Backend.data("categories.json").getAsJsonArray()) {
            if (element.getAsJsonObject().get("category_id").getAsString().equals(categoryId)) {
                return element.getAsJsonObject();
            }
        }
        throw new Backend.ApiException(400, "Unknown category: " + categoryId);
    }

    /** The {label: data} pairs of a meta-data array sent as text. */
    private static JsonObject metaData(String text) {
        JsonObject values = new JsonObject();
        if (text != null && !text.isEmpty()) {
            for (JsonElement element : JsonParser.parseString(text).getAsJsonArray()) {
                JsonObject item = element.getAsJsonObject();
                if (item.has("label") && item.has("data")) {
                    values.add(item.get("label").getAsString(), item.get("data"));
                }
            }
        }
        return values;
    }

    private static double number(JsonObject values, String key) {
        try {
            return Double.parseDouble(values.get(key).getAsString());
        } catch (RuntimeException e) {
            return Double.NaN;
        }
    }

    /** The fare of the trip from the pickup, with the promo's bill. */
    private static JsonObject fareEstimate(Backend.Request request) throws Backend.ApiException {
        JsonObject meta = metaData(request.param("pickup_meta_data"));
        if (!meta.has("categoryId")) {
            throw new Backend.ApiException(400, "Choose a taxi category");
        }
        JsonObject category = category(meta.get("categoryId").getAsString());
        double metres = 0;
        double dropLatitude = number(meta, "destinationLatitude");
        double dropLongitude = number(meta, "destinationLongitude");
        if (!Double.isNaN(dropLatitude) && !Double.isNaN(dropLongitude)) {
            metres = MapsApi.distanceMetres(Double.parseDouble(request.require("pickup_latitude")),
                    Double.parseDouble(request.require("pickup_longitude")), dropLatitude, dropLongitude);
        }
        double amount = category.get("base_fare").getAsDouble()
                + category.get("per_kilometer_charges").getAsDouble() * metres / 1000
                + category.get("per_minute_charges").getAsDouble() * MapsApi.durationSeconds(metres) / 60;
        amount = Math.round(amount * 100) / 100.0;
        return PaymentsApi.bill(amount, request);
    }

    /**
     * Stores the booked ride as a pickup task of the user, or an order (has_delivery 1) as a delivery
     * task whose job_description lines become its "Order" field; paid by card only when the billing
     * says paid; data holds its job id.
     */
    private static JsonObject createTask(Backend backend, Users.User user, Backend.Request request) throws Backend.ApiException {
        Tasks tasks = Tasks.of(backend);
        JsonObject form = Backend.data("form_settings.json").getAsJsonArray().get(0).getAsJsonObject();
        String paymentMethod = request.param("payment_method");
        if (paymentMethod != null && !isPaymentEnabled(form, Long.parseLong(paymentMethod))) {
            throw new Backend.ApiException(400, "This payment method is not available");
        }
        if (paymentMethod != null && (Long.parseLong(paymentMethod) == 2 || Long.parseLong(paymentMethod) == 4)
                && request.param("card_id") == null) {
            throw new Backend.ApiException(400, "Choose a card to pay with");
        }
        if (request.param("card_id") != null && Billing.of(backend).charge() != Billing.Answer.PAID) {
            throw new Backend.ApiException(400, "The payment was declined");
        }
        boolean delivery = request.intParam("has_delivery", 0) == 1;
        String prefix = delivery ? "" : "job_pickup_";
        String date = backendDate(request.require(delivery ? "job_delivery_datetime" : "job_pickup_datetime"));
        JsonObject task = new JsonObject();
        task.addProperty("form_id", Integer.parseInt(request.require("form_id")));
        task.addProperty("job_type", delivery ? Tasks.DELIVERY : Tasks.PICK_UP);
        task.addProperty("job_vertical", request.intParam("vertical", 0));
        task.addProperty("job_address", request.require(prefix + "address"));
        task.addProperty("job_latitude", Double.parseDouble(request.require(prefix + "latitude")));
        task.addProperty("job_longitude", Double.parseDouble(request.require(prefix + "longitude")));
        task.addProperty("job_pickup_datetime", date);
        task.addProperty("job_delivery_datetime", date);
        task.addProperty("customer_username", request.param(prefix + "name"));
        task.addProperty("customer_email", request.param(prefix + "email"));
        task.addProperty("customer_phone", request.param(prefix + "phone"));
        task.addProperty("customer_task_otp", 0);
        task.addProperty("fleet_phone", "");
        task.addProperty("fleet_notes", "");
        task.addProperty("tracking_link", "");
        task.add("fleet_movement", new JsonArray());
        task.addProperty("tags", request.param("tags"));
        task.addProperty("auto_assignment", request.intParam("auto_assignment", 0));
        task.addProperty("payment_method", paymentMethod);
        task.addProperty("card_id", request.param("card_id"));
        task.addProperty("promo_id", request.param("promo_id"));
        task.addProperty("is_customer_rated", 0);
        JsonObject meta = metaData(request.param("pickup_meta_data"));
        JsonArray customFields = new JsonArray();
        for (String label : meta.keySet()) {
            JsonObject field = new JsonObject();
            field.addProperty("label", label);
            field.add("data", meta.get(label));
            customFields.add(field);
        }
        if (delivery) {
            JsonObject lines = new JsonObject();
            lines.addProperty("label", "job_description");
            lines.addProperty("display_name", "Order");
            lines.addProperty("data_type", "Text");
            lines.addProperty("data", request.require("job_description"));
            lines.addProperty("app_side", "0");
            customFields.add(lines);
        }
        JsonObject fields = new JsonObject();
        fields.add("custom_field", customFields);
        task.add("fields", fields);
        JsonObject stored = tasks.create(user.userId, task);
        JsonObject data = new JsonObject();
        data.add("job_id", stored.get("job_id"));
        return data;
    }

    private static boolean isPaymentEnabled(JsonObject form, long value) {
        for (JsonElement element : form.getAsJsonArray("payment_methods")) {
            JsonObject method = element.getAsJsonObject();
            if (method.get("value").getAsLong() == value && method.get("enabled").getAsInt() == 1) {
                return true;
            }
        }
        return false;
    }

    /** The app's pickup time (its local time with a literal Z) as the backend writes dates. */
    private static String backendDate(String appDate) throws Backend.ApiException {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
                    .format(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH).parse(appDate));
        } catch (ParseException e) {
            throw new Backend.ApiException(400, "Invalid pickup time: " + appDate);
        }
    }

    /**
     * Called when the app asks for a task's details: a new auto-assigned task is first accepted by
     * the nearest taxi of its category; without one near its pickup it stays unassigned.
     */
    static void assignDriver(Tasks tasks, JsonObject task) {
        synchronized (tasks) {
            if (task.get("job_status").getAsInt() == Tasks.STATUS_UNASSIGNED && task.has("auto_assignment")
                    && task.get("auto_assignment").getAsInt() == 1) {
                assignNearestTaxi(tasks, task);
            }
        }
    }

    private static void assignNearestTaxi(Tasks tasks, JsonObject task) {
        String categoryId = null;
        for (JsonElement element : task.getAsJsonObject("fields").getAsJsonArray("custom_field")) {
            JsonObject field = element.getAsJsonObject();
            if (field.get("label").getAsString().equals("categoryId")) {
                categoryId = field.get("data").getAsString();
            }
        }
        if (categoryId == null) {
            return;
        }
        List<JsonObject> taxis = taxisNear(categoryId, task.get("job_latitude").getAsDouble(), task.get("job_longitude").getAsDouble());
        if (taxis.isEmpty()) {
            return;
        }
        JsonObject taxi = taxis.get(0);
        task.addProperty("fleet_id", taxi.get("fleet_id").getAsString());
        task.add("fleet_name", taxi.get("fleet_name"));
        task.add("fleet_phone", taxi.get("fleet_phone"));
        task.addProperty("fleet_latitude", taxi.get("latitude").getAsString());
        task.addProperty("fleet_longitude", taxi.get("longitude").getAsString());
        tasks.setStatus(task, STATUS_ACCEPTED, "Accepted by " + taxi.get("fleet_name").getAsString());
    }
}
