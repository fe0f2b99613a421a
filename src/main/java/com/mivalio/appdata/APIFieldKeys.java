/*
 * Holds string constants used as field keys, top-level keys here and, in the nested Item
 * interface, keys for the entries of a custom field template. Fields of an interface are
 * implicitly public, static and final, so each is a compile-time constant that callers inline.
 */
package com.mivalio.appdata;

/**
 * Classes can implement this interface to use the keys unqualified; since the values are inlined
 * at compile time, changing one requires recompiling every class that uses it.
 */
public interface APIFieldKeys {

    /**
     * Several REQ_ keys share their value with an unprefixed key below, for example REQ_DELIVERIES
     * and DELIVERIES are both "deliveries", as are REQ_PICKUPS and PICKUPS, REQ_HAS_PICKUP and
     * HAS_PICKUP, and REQ_TEMPLATE_NAME and TEMPLATE_NAME, so either constant yields the same key.
     */
    String REQ_ADDRESS = "address";
    String REQ_TEMPLATE_DATA = "template_data";
    String REQ_EMAIL = "email";
    String REQ_NAME = "name";
    String REQ_PHONE = "phone";
    String REQ_LATITUDE = "latitude";
    String REQ_LONGITUDE = "longitude";
    String REQ_IS_MULTIPLE_TASKS = "is_multiple_tasks";
    String REQ_JOB_ID = "job_id";
    String REQ_START_TIME = "start_time";
    String REQ_FROM_APP = "from_app";
    String REQ_APPOINTMENTS = "appointments";
    String REQ_DELIVERIES = "deliveries";
    String REQ_TIME = "time";
    String REQ_END_TIME = "end_time";
    String REQ_REF_IMAGES = "ref_images";
    String REQ_OPTIONS = "options";
    String REQ_TEMPLATE_NAME = "template_name";
    String REQ_SIGNATURE = "signature";
    String REQ_FLEET_ID = "fleet_id";
    String REQ_CLIENT_ID = "client_id";
    String REQ_HAS_PICKUP = "has_pickup";
    String REQ_HAS_DELIVERY = "has_delivery";
    String REQ_PICKUPS = "pickups";
    String JOB_PICKUP_PHONE = "job_pickup_phone";
    String JOB_PICKUP_ADDRESS = "job_pickup_address";
    String JOB_PICKUP_NAME = "job_pickup_name";
    String JOB_PICKUP_EMAIL = "job_pickup_email";


    String JOB_PICKUP_LONGITUDE = "job_pickup_longitude";
    String JOB_PICKUP_LATITUDE = "job_pickup_latitude";
    String JOB_DELIVERY_DATETIME = "job_delivery_datetime";
    String JOB_PICKUP_DATETIME = "job_pickup_datetime";
    String DELIVERIES = "deliveries";
    String APPOINTMENTS = "appointments";


    String USER_ID = "user_id";
    String APP_VERSION = "app_version";
    String VENDOR_ID = "vendor_id";
    String ACCESS_TOKEN = "access_token";
    String APP_ACCESS_TOKEN = "app_access_token";
    String APP_DEVICE_TYPE = "app_device_type";
    String APP_CODE = "app_code";
    String APP_ID = "app_id";
    String TIMEZONE = "timezone";
    String JOB_CAPACITY = "job_capacity";
    String TAGS = "tags";
    String LAYOUT_TYPE = "layout_type";
    String PAYMENT_METHOD = "payment_method";
    String JOB_DESCRIPTION_FIELD = "job_description";
    String FORM_ID = "form_id";
    String IS_TOLL_REQUIRED = "is_toll_required";
    String HAS_PICKUP = "has_pickup";
    String OCCURENCES = "occurences";
    String START_DATE = "start_date";
    String END_DATE = "end_date";
    String EXCEPTIONS = "exceptions";
    /**
     * Unlike the snake-case values around it, this value is camel case; keys are matched as exact
     * strings, so changing its case changes the key itself.
     */
    String START_ON = "startOn";
    String CURRENT_PASSWORD = "current_password";
    String NEW_PASSWORD = "new_password";
    String TEMPLATE_NAME = "template_name";
    String API_KEY = "api_key";
    String CLIENT_EMAIL = "client_email";
    String DEVICE_TOKEN = "device_token";
    String AUTO_ASSIGNMENT = "auto_assignment";
    String PICKUPS = "pickups";
    String CYCLE = "cycle";
    String CYCLE_DEF = "cycle_def";
    String NO_OF_AGENTS = "no_of_agents";
    String VERTICAL = "vertical";
    String REASON = "reason";
    String META_DATA = "meta_data";
    String PICKUP_META_DATA = "pickup_meta_data";
    String CUSTOM_FIELD_TEMPLATE = "custom_field_template";
    String PICKUP_CUSTOM_FIELD_TEMPLATE = "pickup_custom_field_template";
    String TASK_BODY = "task_body";
    String PLACES_API = "places_api";
    String GEOFENCE = "geofence";
    String RECURRING_ID = "recurring_id";
    String GATEWAY_RESPONSE = "gateway_response";
    String CARRY_FORWARD = "carry_forward";
    String DOMAIN_NAME = "domain_name";
    String GOOGLE_URL = "google_url";


    /**
     * A nested interface is implicitly static and its fields public static final, so these keys
     * are reached as APIFieldKeys.Item.REQ_LABEL and so on, and they name the parts of one
     * template field, such as its label, data type and value.
     */
    interface Item {
        String REQ_TEMPLATE_ID = "template_id";
        String REQ_VALUE = "value";
        String REQ_REQUIRED = "required";
        String REQ_LABEL = "label";
        String REQ_INPUT = "input";
        String REQ_DROPDOWN = "dropdown";
        String REQ_DATA_TYPE = "data_type";
        String REQ_DATA = "data";
        String REQ_DISPLAY_NAME = "display_name";
        String REQ_APP_SIDE = "app_side";
    }

}
