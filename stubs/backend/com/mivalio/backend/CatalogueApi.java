/*
 * Part of the backend stand-in: the n-level catalogue of data/catalogue.json. get_app_catalogue
 * answers the levels of categories (level 0 under parent 0, each next level under the one before),
 * leaving out the categories whose delivery area does not hold the sent location, and those under
 * them; get_products_for_category answers a category's products page by page. orderAmount prices an
 * order's lines at the catalogue's prices.
 */
package com.mivalio.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class CatalogueApi {
    private static final double EARTH_RADIUS_KM = 6371.0;
    private static final Pattern ORDER_LINE = Pattern.compile("(?m)^(\\d+)X\\t.*\\tProductID-(\\d+)$");

    static void register(Backend backend) {
        backend.route("get_app_catalogue", request -> {
            request.user(backend);
            JsonObject catalogue = Backend.data("catalogue.json").getAsJsonObject();
            boolean located = request.params.containsKey("latitude") && request.params.containsKey("longitude");
            double latitude = request.doubleParam("latitude", 0);
            double longitude = request.doubleParam("longitude", 0);
            JsonArray levels = new JsonArray();
            Set<Integer> parents = new HashSet<>();
            parents.add(0);
            while (true) {
                JsonArray level = new JsonArray();
                Set<Integer> next = new HashSet<>();
                for (JsonElement element : catalogue.getAsJsonArray("categories")) {
                    JsonObject category = element.getAsJsonObject().deepCopy();
                    if (!parents.contains(category.get("parent_category_id").getAsInt())) {
                        continue;
                    }
                    JsonElement area = category.remove("area");
                    if (located && area != null && !covers(area.getAsJsonObject(), latitude, longitude)) {
                        continue;
                    }
                    level.add(category);
                    next.add(category.get("catalogue_id").getAsInt());
                }
                if (level.size() == 0) {
                    return levels;
                }
                levels.add(level);
                parents = next;
            }
        });

        backend.route("get_products_for_category", request -> {
            request.user(backend);
            int categoryId = Integer.parseInt(request.require("parent_category_id"));
            int page = Math.max(1, request.intParam("page_no", 1));
            JsonObject catalogue = Backend.data("catalogue.json").getAsJsonObject();
            int pageSize = catalogue.get("page_size").getAsInt();
            JsonArray products = new JsonArray();
            for (JsonElement element : catalogue.getAsJsonArray("products")) {
                if (element.getAsJsonObject().get("parent_category_id").getAsInt() == categoryId) {
                    products.add(element);
                }
            }
            if (products.size() == 0) {
                throw new Backend.ApiException(400, "No data found");
            }
            JsonArray result = new JsonArray();
            for (int i = (page - 1) * pageSize; i < Math.min(products.size(), page * pageSize); i++) {
                result.add(products.get(i));
            }
            return result;
        });
    }

    /**
     * The total of an order's lines ("<quantity>X\t<name>\t\t<price>\tProductID-<id>", one a line):
     * each line's quantity times its product's price in the catalogue.
     */
    static double orderAmount(String description) throws Backend.ApiException {
        Matcher line = ORDER_LINE.matcher(description);
        double amount = 0;
        boolean any = false;
        while (line.find()) {
            amount += Integer.parseInt(line.group(1)) * price(Integer.parseInt(line.group(2)));
            any = true;
        }
        if (!any) {
            throw new Backend.ApiException(400, "Add products to the order");
        }
        return Math.round(amount * 100) / 100.0;
    }

    private static double price(int productId) throws Backend.ApiException {
        for (JsonElement element : Backend.data("catalogue.json").getAsJsonObject().getAsJsonArray("products")) {
            if (element.getAsJsonObject().get("product_id").getAsInt() == productId) {
                return element.getAsJsonObject().get("price").getAsDouble();
            }
        }
        throw new Backend.ApiException(400, "Unknown product: " + productId);
    }

    /** Whether the location lies within the area's radius (great-circle distance). */
    private static boolean covers(JsonObject area, double latitude, double longitude) {
        double centreLatitude = Math.toRadians(area.get("latitude").getAsDouble());
        double centreLongitude = Math.toRadians(area.get("longitude").getAsDouble());
        double pointLatitude = Math.toRadians(latitude);
        double pointLongitude = Math.toRadians(longitude);
        double haversine = Math.pow(Math.sin((pointLatitude - centreLatitude) / 2), 2)
                + Math.cos(centreLatitude) * Math.cos(pointLatitude) * Math.pow(Math.sin((pointLongitude - centreLongitude) / 2), 2);
        double distance = 2 * EARTH_RADIUS_KM * Math.asin(Math.sqrt(haversine));
        return distance <= area.get("radius_km").getAsDouble();
    }
}
