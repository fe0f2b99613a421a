package com.mivalio.appdata;

import android.app.Activity;
import android.content.Context;

import com.mivalio.utility.Prefs;

import java.util.Locale;

/**
 * Build and server settings. Each app mode has its own server address, read from the setting
 * "mivalio.server.&lt;mode&gt;" (for example mivalio.server.live), else from "mivalio.server";
 * a value saved in Prefs under the same name wins over the Java system property.
 */
public class Config {
    private static final boolean IS_RELEASE = false;
    private static final String SERVER_SETTING = "mivalio.server";
    private static final String DEFAULT_SERVER_URL = "http://127.0.0.1:8080/";
    private static final String BROKER_SETTING = "mivalio.broker";
    private static final String DEFAULT_BROKER_URL = "tcp://127.0.0.1:1883";

    public enum AppMode {
        LIVE("Live"),
        TEST("Test"),
        DEV("Dev");

        private final String modeName;

        AppMode(String modeName) {
            this.modeName = modeName;
        }

        public String getModeName() {
            return modeName;
        }
    }

    public static boolean isRelease() {
        return IS_RELEASE;
    }

    public static AppMode getAppMode(Context context) {
        // The mode is saved by name. Renaming a constant makes valueOf throw
        // IllegalArgumentException for a value saved under the old name.
        return AppMode.valueOf(Prefs.with(context).getString("app_mode", AppMode.LIVE.name()));
    }

    public static void setAppMode(Context context, AppMode appMode) {
        // Saved by name, not ordinal, so reordering the modes keeps saved choices.
        Prefs.with(context).save("app_mode", appMode.name());
    }

    public static String getServerUrl(Context context) {
        return getServerUrl(context, getAppMode(context));
    }

    /**
     * The address always ends with "/", so paths can be appended to it directly.
     */
    public static String getServerUrl(Context context, AppMode appMode) {
        // The mode's own setting is tried first, for example "mivalio.server.test" for TEST.
        String url = getSetting(context, SERVER_SETTING + "." + appMode.name().toLowerCase(Locale.ENGLISH));
        if (url == null) {
            url = getSetting(context, SERVER_SETTING);
        }
        if (url == null) {
            url = DEFAULT_SERVER_URL;
        }
        return url.endsWith("/") ? url : url + "/";
    }

    /** The MQTT broker that live tracking subscribes to, from the setting "mivalio.broker". */
    public static String getBrokerUrl(Context context) {
        String url = getSetting(context, BROKER_SETTING);
        // Unlike the server address, no trailing "/" is added here.
        return url == null ? DEFAULT_BROKER_URL : url;
    }

    public static String getCurrentAppModeName(Activity activity) {
        return getAppMode(activity).getModeName();
    }

    private static String getSetting(Context context, String name) {
        String value = Prefs.with(context).getString(name, null);
        // An empty saved value counts as unset and falls back to the system property. An empty
        // property also gives null.
        if (value == null || value.isEmpty()) {
            value = System.getProperty(name);
        }
        return value == null || value.isEmpty() ? null : value;
    }
}
