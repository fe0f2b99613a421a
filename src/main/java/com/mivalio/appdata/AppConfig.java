/*
 * Persists app settings between launches through Prefs, pairing a static setter and getter for
 * each setting under one literal key. Every call goes through Prefs.with(context), so nothing is
 * cached here and a getter returns what the last setter stored, or its default (false, 0 or an
 * empty string) when nothing is stored. Whole objects such as the configuration Datum and the
 * cancel options are handed to Prefs to save and read back by class.
 */
package com.mivalio.appdata;

import android.content.Context;

import com.mivalio.models.appConfiguration.Datum;
import com.mivalio.models.userdata.CancelConfig;
import com.mivalio.utility.Prefs;

import java.util.Arrays;
import java.util.List;

/**
 * Each key string appears twice, once in a setter and once in its getter, so renaming one without
 * the other leaves the getter returning its default and strands the value already stored.
 */
public class AppConfig {

    public static void saveConfig(Context context, Datum userData) {
        Prefs.with(context).save("user_data", userData);
    }

    public static Datum getConfig(Context context) {
        return Prefs.with(context).getObject("user_data", Datum.class);
    }

    public static void setTipValues(Context context, String value) {
        Prefs.with(context).save("tip_values", value);
    }

    /**
     * The tip values are kept as one string, so any structure inside it is built and parsed by the
     * caller; an empty string means nothing was stored.
     */
    public static String getTipValues(Context context) {
        return Prefs.with(context).getString("tip_values", "");
    }

    public static void setTipType(Context context, int type) {
        Prefs.with(context).save("tip_type", type);
    }

    public static int getTipType(Context context) {
        return Prefs.with(context).getInt("tip_type", 0);
    }

    public static void setTipLocation(Context context, boolean value) {
        Prefs.with(context).save("tip_location", value);
    }

    public static boolean isTipLocation(Context context) {
        return Prefs.with(context).getBoolean("tip_location", false);
    }

    public static void setShowPreFilledData(Context context, int value) {
        Prefs.with(context).save("show_pre_filled_data", value);
    }

    public static int getShowPreFilledData(Context context) {
        return Prefs.with(context).getInt("show_pre_filled_data", 0);
    }

    public static void setIsTipRequired(Context context, boolean value) {
        Prefs.with(context).save("is_tip_required", value);
    }

    public static boolean isTipRequired(Context context) {
        return Prefs.with(context).getBoolean("is_tip_required", false);
    }

    public static void setIsMultipleWorkflow(Context context, boolean value) {
        Prefs.with(context).save("is_multi_workflow", value);
    }

    public static boolean isMultipleWorkflow(Context context) {
        return Prefs.with(context).getBoolean("is_multi_workflow", false);
    }

    public static void setVertical(Context context, int value) {
        Prefs.with(context).save("vertical", value);
    }

    public static int getVertical(Context context) {
        return Prefs.with(context).getInt("vertical", 0);
    }

    public static void setCancelConfig(Context context, List<CancelConfig> value) {
        Prefs.with(context).save("cancel_config_v2", value);
    }

    public static List<CancelConfig> getCancelConfig(Context context) {
        // The list is written as a List but read back as a CancelConfig array and wrapped.
        // Arrays.asList returns a fixed-size view, so calling add or remove on the result throws
        // UnsupportedOperationException, and if the lookup yields null, Arrays.asList throws
        // NullPointerException.
        return Arrays.asList(Prefs.with(context).getObject("cancel_config_v2", CancelConfig[].class));
    }

    public static void setIsBookScheduleAvailable(Context context, boolean value) {
        Prefs.with(context).save("is_booking_shedule_available", value);
    }

    public static boolean isBookScheduleAvailable(Context context) {
        return Prefs.with(context).getBoolean("is_booking_shedule_available", false);
    }

    public static void setCredits(Context context, double value) {
        // The double is stored as its raw 64-bit pattern in a long, and getCredits turns the bits
        // back, so the value round-trips exactly; for example 1.5 is stored as 0x3FF8000000000000,
        // and the default 0 bits decode to 0.0 when nothing is stored.
        Prefs.with(context).save("credits", Double.doubleToRawLongBits(value));
    }

    public static double getCredits(Context context) {
        return Double.longBitsToDouble(Prefs.with(context).getLong("credits", 0));
    }

    public static void setIsNLevelApp(Context context, boolean value) {
        Prefs.with(context).save("is_n_level_app", value);
    }

    public static boolean getIsNLevelApp(Context context) {
        return Prefs.with(context).getBoolean("is_n_level_app", false);
    }


    public static void setShowServiceProviders(Context context, boolean value) {
        Prefs.with(context).save("show_service_provider", value);
    }

    public static boolean isShowServiceProviders(Context context) {
        return Prefs.with(context).getBoolean("show_service_provider", false);
    }

    public static void setIsMultipleAgents(Context context, int value) {
        Prefs.with(context).save("multiple_agents", value);
    }

    /**
     * The setting is stored as an int rather than a boolean; 0 is returned when unset.
     */
    public static int getIsMultipleAgents(Context context) {
        return Prefs.with(context).getInt("multiple_agents", 0);
    }

    public static boolean isMultipleTaskAllowed(Context context) {
        return Prefs.with(context).getBoolean("multiple_task", false);
    }

    public static void setMultipleTaskAllowed(Context context, boolean  value) {
        Prefs.with(context).save("multiple_task", value);
    }

    public static void setRecurringTask(Context context, boolean value) {
        Prefs.with(context).save("recurring_task", value);
    }

    public static boolean isRecurringTask(Context context) {
        return Prefs.with(context).getBoolean("recurring_task", false);
    }


    public static void setDeliveryTypeTemplates(Context context, String templatesJson) {
        Prefs.with(context).save("delivery_type_templates", templatesJson);
    }

    public static String getDeliveryTypeTemplates(Context context) {
        return Prefs.with(context).getString("delivery_type_templates", "");
    }

    public static void saveReferralImage(Context context, String imageUrl) {
        Prefs.with(context).save("referral_image", imageUrl);
    }

    public static String getReferralImage(Context context) {
        return Prefs.with(context).getString("referral_image", "");
    }

    public static void saveCustomerWallet(Context context, int value) {
        Prefs.with(context).save("customer_wallet", value);
    }

    /**
     * The int that is read is autoboxed into Integer, so the result is never null and is 0 when no
     * wallet value is stored.
     */
    public static Integer getCustomerWallet(Context context) {
        return Prefs.with(context).getInt("customer_wallet", 0);
    }
}
