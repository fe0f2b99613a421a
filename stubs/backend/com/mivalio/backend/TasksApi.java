/*
 * Part of the backend stand-in: the order list and task details paths (cancel, SOS, masked call,
 * PDF export, rating, tracking session) and the recurring rules, over the Tasks store.
 */
package com.mivalio.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class TasksApi {
    private static final int STATUS_SUCCESSFUL = 2;
    private static final int STATUS_CANCELED = 9;
    private static final int[] FINAL_STATUSES = {2, 3, 8, 9, 10, 13, 14, 15};

    static void register(Backend backend) {
        Tasks tasks = Tasks.of(backend);

        backend.route("get_all_tasks", request -> {
            Users.User user = user(backend, request);
            Map<String, JsonArray> orders = new LinkedHashMap<>();
            for (JsonObject task : tasks.listByUser(user.userId)) {
                orders.computeIfAbsent(task.get("order_id").getAsString(), key -> new JsonArray()).add(listRow(task));
            }
            List<JsonArray> newestFirst = new ArrayList<>(orders.values());
            Collections.reverse(newestFirst);
            for (JsonArray order : newestFirst) {
                String pickupAddress = null;
                for (JsonElement row : order) {
                    if (row.getAsJsonObject().get("job_type").getAsInt() == Tasks.PICK_UP) {
                        pickupAddress = row.getAsJsonObject().get("job_address").getAsString();
                    }
                }
                for (JsonElement row : order) {
                    row.getAsJsonObject().addProperty("job_pickup_address", pickupAddress);
                }
            }
            return newestFirst;
        });

        backend.route("get_job_details", request -> {
            JsonObject task = ownTask(backend, tasks, request);
            TaxiApi.assignDriver(tasks, task);
            JsonArray answer = new JsonArray();
            answer.add(task.deepCopy());
            return answer;
        });

        backend.route("cancel_booking", request -> {
            JsonObject task = ownTask(backend, tasks, request);
            if (isFinal(task)) {
                throw new Backend.ApiException(400, "This task can no longer be cancelled.");
            }
            String reason = request.param("reason");
            for (JsonObject each : tasks.listByUser(task.get("user_id").getAsInt())) {
                if (each.get("order_id").equals(task.get("order_id")) && !isFinal(each)) {
                    tasks.setStatus(each, STATUS_CANCELED, "Cancelled by customer" + (reason == null || reason.isEmpty() ? "" : ": " + reason));
                    each.addProperty("cancel_reason", reason);
                }
            }
            return new JsonObject();
        });

        backend.route("sos_emergency_call", request -> {
            JsonObject task = ownTask(backend, tasks, request);
            if (isFinal(task)) {
                throw new Backend.ApiException(400, "This task has already ended.");
            }
            task.addProperty("sos_count", task.has("sos_count") ? task.get("sos_count").getAsInt() + 1 : 1);
            task.addProperty("sos_datetime", Tasks.now());
            return new JsonObject();
        });

        backend.route("set_customer_masking", request -> {
            JsonObject task = ownTask(backend, tasks, request);
            if (!has(task, "fleet_id") || isFinal(task)) {
                throw new Backend.ApiException(400, "No driver can be called for this task.");
            }
            task.addProperty("masked_calls", task.has("masked_calls") ? task.get("masked_calls").getAsInt() + 1 : 1);
            throw success("Connecting your call to " + task.get("fleet_name").getAsString() + ". You will receive a call shortly.");
        });

        backend.route("export_task_pdf", request -> {
            JsonObject task = ownTask(backend, tasks, request);
            String path = "task_pdf/" + task.get("job_hash").getAsString() + ".pdf";
            byte[] pdf = pdf(task);
            backend.route(path, pdfRequest -> pdf);
            JsonObject answer = new JsonObject();
            answer.addProperty("pdf_task", backend.url() + path);
            return answer;
        });

        backend.route("rate_task", request -> {
            Users.User user = user(backend, request);
            JsonObject task = tasks.get(request.intParam("job_id_2", 0));
            if (task == null || task.get("user_id").getAsInt() != user.userId
                    || !task.get("job_hash").getAsString().equals(request.param("job_id"))) {
                throw new Backend.ApiException(404, "Task not found.");
            }
            if (task.get("job_status").getAsInt() != STATUS_SUCCESSFUL) {
                throw new Backend.ApiException(400, "Only a completed task can be rated.");
            }
            if (task.has("is_customer_rated") && task.get("is_customer_rated").getAsInt() == 1) {
                throw new Backend.ApiException(400, "You have already rated this task.");
            }
            int rating = request.intParam("rating", 0);
            if (rating < 1 || rating > 5) {
                throw new Backend.ApiException(400, "Rating must be from 1 to 5.");
            }
            task.addProperty("is_customer_rated", 1);
            task.addProperty("customer_rating", rating);
            task.addProperty("customer_comment", request.param("customer_comment"));
            if (request.param("tip_amount") != null) {
                task.addProperty("tip_amount", request.doubleParam("tip_amount", 0));
                task.addProperty("tip_type", request.intParam("tip_type", 0));
            }
            throw success("Thank you for rating " + task.get("fleet_name").getAsString() + ".");
        });

        backend.route("get_tracking_id", request -> {
            JsonObject task = ownTask(backend, tasks, request);
            if (!has(task, "fleet_id")) {
                throw new Backend.ApiException(400, "No driver is assigned to this task yet.");
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("session_id", "fleet_" + task.get("fleet_id").getAsString() + "_job_" + task.get("job_id").getAsInt());
            return answer;
        });

        backend.route("view_vendor_recurring_task", request -> {
            Tasks.Rule rule = ownRule(backend, tasks, request);
            JsonObject answer = new JsonObject();
            JsonObject ruleJson = new JsonObject();
            ruleJson.addProperty("recurring_id", rule.recurringId);
            ruleJson.addProperty("is_active", rule.active ? 1 : 0);
            answer.add("rule", ruleJson);
            JsonArray projected = new JsonArray();
            if (rule.active) {
                for (LocalDate date : rule.dates()) {
                    JsonObject entry = new JsonObject();
                    entry.addProperty("date", date.toString());
                    entry.addProperty("removed", rule.exceptions.containsKey(date) ? 1 : 0);
                    projected.add(entry);
                }
            }
            answer.add("projected_tasks", projected);
            return answer;
        });

        backend.route("delete_vendor_recurring_task", request -> {
            Tasks.Rule rule = ownRule(backend, tasks, request);
            rule.active = false;
            throw success("The recurring rule has been deleted.");
        });

        backend.route("add_vendor_recurring_exceptions", request -> {
            Tasks.Rule rule = ownRule(backend, tasks, request);
            boolean carryForward = request.intParam("carry_forward", 0) == 1;
            List<LocalDate> dates = new ArrayList<>();
            for (JsonElement date : JsonParser.parseString(request.require("exceptions")).getAsJsonArray()) {
                dates.add(projectedDate(rule, date.getAsString()));
            }
            if (dates.isEmpty()) {
                throw new Backend.ApiException(400, "Select the dates to skip.");
            }
            for (LocalDate date : dates) {
                rule.exceptions.put(date, carryForward);
            }
            return new JsonObject();
        });

        backend.route("remove_vendor_recurring_exceptions", request -> {
            Tasks.Rule rule = ownRule(backend, tasks, request);
            LocalDate date = projectedDate(rule, request.require("exceptions"));
            if (rule.exceptions.remove(date) == null) {
                throw new Backend.ApiException(400, "This date is not skipped.");
            }
            return new JsonObject();
        });
    }

    /** A success whose envelope message the app shows: an ApiException of status 200 is answered as success. */
    private static Backend.ApiException success(String message) {
        return new Backend.ApiException(200, message);
    }

    private static Users.User user(Backend backend, Backend.Request request) throws Backend.ApiException {
        Users.User user = backend.users.byToken(request.param("access_token"));
        if (user == null) {
            user = backend.users.byToken(request.param("app_access_token"));
        }
        if (user == null) {
            throw new Backend.ApiException(101, "Session expired. Please login again.");
        }
        return user;
    }

    private static JsonObject ownTask(Backend backend, Tasks tasks, Backend.Request request) throws Backend.ApiException {
        Users.User user = user(backend, request);
        JsonObject task = tasks.get(request.intParam("job_id", 0));
        if (task == null || task.get("user_id").getAsInt() != user.userId) {
            throw new Backend.ApiException(404, "Task not found.");
        }
        return task;
    }

    private static Tasks.Rule ownRule(Backend backend, Tasks tasks, Backend.Request request) throws Backend.ApiException {
        Users.User user = user(backend, request);
        Tasks.Rule rule = tasks.rule(request.param("recurring_id"));
        if (rule == null || rule.userId != user.userId) {
            throw new Backend.ApiException(404, "Recurring rule not found.");
        }
        return rule;
    }

    private static LocalDate projectedDate(Tasks.Rule rule, String text) throws Backend.ApiException {
        try {
            LocalDate date = LocalDate.parse(text);
            if (rule.dates().contains(date)) {
                return date;
            }
        } catch (RuntimeException e) {
            // not a date of this rule
        }
        throw new Backend.ApiException(400, "Not a date of this rule: " + text);
    }

    private static JsonObject listRow(JsonObject task) {
        JsonObject row = new JsonObject();
        for (String key : new String[]{"job_id", "job_type", "job_status", "form_id", "recurring_id", "job_pickup_datetime",
                "job_delivery_datetime", "job_address", "customer_task_otp", "creation_datetime"}) {
            if (task.has(key)) {
                row.add(key, task.get(key));
            }
        }
        row.add("vertical", task.get("job_vertical"));
        return row;
    }

    private static boolean has(JsonObject task, String key) {
        return task.has(key) && !task.get(key).isJsonNull() && !task.get(key).getAsString().isEmpty();
    }

    private static boolean isFinal(JsonObject task) {
        int status = task.get("job_status").getAsInt();
        for (int each : FINAL_STATUSES) {
            if (each == status) {
                return true;
            }
        }
        return false;
    }

    /** A one-page PDF listing the task's id, address, dates, driver and status history. */
    private static byte[] pdf(JsonObject task) {
        StringBuilder text = new StringBuilder("BT /F1 12 Tf 50 780 Td 16 TL");
        List<String> lines = new ArrayList<>();
        lines.add("Task #" + task.get("job_id").getAsInt());
        lines.add("Address: " + task.get("job_address").getAsString());
        lines.add("Pickup: " + task.get("job_pickup_datetime").getAsString());
        lines.add("Delivery: " + task.get("job_delivery_datetime").getAsString());
        lines.add("Driver: " + (has(task, "fleet_name") ? task.get("fleet_name").getAsString() : "-"));
        for (JsonElement entry : task.getAsJsonArray("task_history")) {
            JsonObject history = entry.getAsJsonObject();
            lines.add(history.get("creation_datetime").getAsString() + "  " + history.get("description").getAsString());
        }
        for (String line : lines) {
            text.append(" (").append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*");
        }
        text.append(" ET");
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"
        };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        write(out, "%PDF-1.4\n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", out.size()));
            write(out, (i + 1) + " 0 obj\n" + objects[i] + "\nendobj\n");
        }
        int xrefOffset = out.size();
        write(out, xref + "trailer\n<< /Size " + (objects.length + 1) + " /Root 1 0 R >>\nstartxref\n" + xrefOffset + "\n%%EOF\n");
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        out.write(bytes, 0, bytes.length);
    }
}
