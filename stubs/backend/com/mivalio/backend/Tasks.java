/*
 * Part of the backend stand-in: the tasks (orders) it keeps, shared by TaxiApi (which books them)
 * and TasksApi (which lists, shows, cancels and rates them). A task is kept as the JSON object the
 * app reads (models.taskdetails.TaskData and models.alltaskdata.Data keys) plus `user_id`; the
 * tasks of one order share an `order_id`, and a pickup's `link_task` names its delivery.
 */
package com.mivalio.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

public final class Tasks {
    public static final int PICK_UP = 0;
    public static final int DELIVERY = 1;
    public static final int STATUS_UNASSIGNED = 6;

    private static final Map<Backend, Tasks> STORES = Collections.synchronizedMap(new WeakHashMap<>());

    /** A recurring rule: its projected dates, and the dates skipped (true when carried forward past the end). */
    public static final class Rule {
        public final String recurringId;
        public final int userId;
        private final LocalDate start;
        private final int everyDays;
        private final int occurrences;
        public boolean active = true;
        public final Map<LocalDate, Boolean> exceptions = new LinkedHashMap<>();

        Rule(String recurringId, int userId, LocalDate start, int everyDays, int occurrences) {
            this.recurringId = recurringId;
            this.userId = userId;
            this.start = start;
            this.everyDays = everyDays;
            this.occurrences = occurrences;
        }

        /** The rule's dates: its occurrences, plus one more for each skipped date carried forward. */
        public List<LocalDate> dates() {
            int count = occurrences;
            for (boolean carried : exceptions.values()) {
                if (carried) {
                    count++;
                }
            }
            List<LocalDate> dates = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                dates.add(start.plusDays((long) i * everyDays));
            }
            return dates;
        }
    }

    private final Map<Integer, JsonObject> byJobId = new LinkedHashMap<>();
    private final Map<String, Rule> rules = new LinkedHashMap<>();
    private int nextJobId = 5001;

    /** The task store of the given backend. */
    public static Tasks of(Backend backend) {
        return STORES.computeIfAbsent(backend, key -> new Tasks());
    }

    /** The current time as the backend writes dates: yyyy-MM-dd HH:mm:ss. */
    public static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date());
    }

    /** Stores a task of the user as an order of its own; returns the stored task. */
    public JsonObject create(int userId, JsonObject task) {
        List<JsonObject> order = new ArrayList<>();
        order.add(task);
        return create(userId, order).get(0);
    }

    /**
     * Stores the tasks of one order for the user: each gets a job id, job hash, the order id of the
     * first, a creation date and a "created" history entry unless given, and status unassigned unless
     * given; a pickup gets the order's delivery as its link_task.
     */
    public synchronized List<JsonObject> create(int userId, List<JsonObject> order) {
        List<JsonObject> stored = new ArrayList<>();
        String orderId = null;
        for (JsonObject task : order) {
            JsonObject copy = task.deepCopy();
            int jobId = nextJobId++;
            if (orderId == null) {
                orderId = String.valueOf(jobId);
            }
            copy.addProperty("job_id", jobId);
            copy.addProperty("job_hash", Integer.toHexString(jobId * 7919) + jobId);
            copy.addProperty("order_id", orderId);
            copy.addProperty("user_id", userId);
            if (!copy.has("job_status")) {
                copy.addProperty("job_status", STATUS_UNASSIGNED);
            }
            if (!copy.has("creation_datetime")) {
                copy.addProperty("creation_datetime", now());
            }
            if (!copy.has("task_history")) {
                copy.add("task_history", new JsonArray());
                addHistory(copy, "state_changed", "Created", copy.get("creation_datetime").getAsString());
            }
            byJobId.put(jobId, copy);
            stored.add(copy);
        }
        for (JsonObject task : stored) {
            for (JsonObject other : stored) {
                if (type(task) == PICK_UP && type(other) == DELIVERY) {
                    JsonObject link = new JsonObject();
                    link.addProperty("job_id", other.get("job_id").getAsInt());
                    task.add("link_task", link);
                    break;
                }
            }
        }
        return stored;
    }

    /** The task with that job id, or null. Changes to it are kept. */
    public synchronized JsonObject get(int jobId) {
        return byJobId.get(jobId);
    }

    /** The user's tasks, oldest first. */
    public synchronized List<JsonObject> listByUser(int userId) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject task : byJobId.values()) {
            if (task.get("user_id").getAsInt() == userId) {
                result.add(task);
            }
        }
        return result;
    }

    /** The recurring rule with that id, or null. */
    public synchronized Rule rule(String recurringId) {
        return rules.get(recurringId);
    }

    /** Sets a task's status and notes the change in its history. */
    public synchronized void setStatus(JsonObject task, int status, String description) {
        task.addProperty("job_status", status);
        addHistory(task, "state_changed", description, now());
    }

    /**
     * Stores the orders of the data file tasks.json (an array of orders) for the user. A task's
     * `recurring_rule` (start_in_days from today, every_days, occurrences) becomes a rule of its own
     * whose id the task keeps as recurring_id.
     */
    public List<List<JsonObject>> seed(int userId) {
        List<List<JsonObject>> orders = new ArrayList<>();
        for (JsonElement order : Backend.data("tasks.json").getAsJsonArray()) {
            List<JsonObject> tasks = new ArrayList<>();
            for (JsonElement task : order.getAsJsonArray()) {
                tasks.add(task.getAsJsonObject());
            }
            List<JsonObject> stored = create(userId, tasks);
            for (JsonObject task : stored) {
                JsonElement recurring = task.remove("recurring_rule");
                if (recurring != null) {
                    JsonObject rule = recurring.getAsJsonObject();
                    String recurringId = "RR" + task.get("job_id").getAsInt();
                    synchronized (this) {
                        rules.put(recurringId, new Rule(recurringId, userId,
                                LocalDate.now().plusDays(rule.get("start_in_days").getAsInt()),
                                rule.get("every_days").getAsInt(), rule.get("occurrences").getAsInt()));
                        task.addProperty("recurring_id", recurringId);
                    }
                }
            }
            orders.add(stored);
        }
        return orders;
    }

    private static int type(JsonObject task) {
        return task.has("job_type") ? task.get("job_type").getAsInt() : PICK_UP;
    }

    private static void addHistory(JsonObject task, String type, String description, String date) {
        JsonObject entry = new JsonObject();
        entry.addProperty("type", type);
        entry.addProperty("description", description);
        entry.addProperty("creation_datetime", date);
        task.getAsJsonArray("task_history").add(entry);
    }
}
