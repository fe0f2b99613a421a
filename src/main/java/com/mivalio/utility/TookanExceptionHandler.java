/*
 * Turns an uncaught exception into a plain-text report with its stack and one level of cause, adds
 * app and device details from Dependencies, and opens a share chooser to send it. It then passes
 * the crash on to the handler that was the default when the instance was built. getInstance
 * creates one shared instance that holds the application context and the previous handler. Nothing
 * here installs it as the thread's default handler.
 */
package com.mivalio.utility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.mivalio.appdata.Dependencies;

import java.util.HashMap;

public class TookanExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static TookanExceptionHandler tookanExceptionHandler;
    private static Context app = null;
    private static Thread.UncaughtExceptionHandler defaultUEH;


    private TookanExceptionHandler(Activity activity) {
        // Saved so uncaughtException can forward to whatever handler was the default at
        // construction time.
        defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        // Only the application context is kept, so the static field does not hold the activity.
        app = activity.getApplicationContext();
    }

    /**
     * Lazy singleton that is not synchronized. Later calls return the first instance and ignore
     * their argument; only the first Activity's application context is kept.
     */
    public static TookanExceptionHandler getInstance(Activity activity) {

        if (tookanExceptionHandler == null) {
            tookanExceptionHandler = new TookanExceptionHandler(activity);
        }

        return tookanExceptionHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        final StackTraceElement[] stack = e.getStackTrace();
        final StringBuilder errorReport = new StringBuilder(e.toString()
                + "\n\n");
        errorReport.append("--------- Stack trace ---------\n\n");
        for (int i = 0; i < stack.length; i++) {
            errorReport.append("    ");
            errorReport.append(stack[i].toString());
            errorReport.append("\n");
        }
        errorReport.append("-------------------------------\n\n");

        // Append the underlying cause, if any
        errorReport.append("--------- Cause ---------\n\n");
        // Only the direct cause is reported; causes nested deeper are not walked.
        final Throwable cause = e.getCause();
        if (cause != null) {
            errorReport.append(cause.toString());
            errorReport.append("\n\n");
            final StackTraceElement[] trace = cause.getStackTrace();
            for (int j = 0; j < trace.length; j++) {
                errorReport.append("    ");
                errorReport.append(trace[j].toString());
                errorReport.append("\n");
            }
        }
        errorReport.append("-------------------------------\n\n");

        // Without a context, the method returns here, before defaultUEH is called, so the crash
        // is not passed on to the previous handler.
        if (app == null) {
            return;
        }

        HashMap<String, String> misc = new HashMap<>();
        misc.put("app_version", String.valueOf(Dependencies.getAppVersionCode(app)));
        misc.put("app_device_type", String.valueOf(Dependencies.getDeviceType(app)));
        misc.put("app_version", String.valueOf(Dependencies.getAppVersionCode(app)));
        misc.put("device_os", Dependencies.getDeviceOSVersion());
        misc.put("device_desc", Dependencies.getDeviceName());
        misc.put("package_name", "com.customer.fastfasta");
        misc.put("store_version", Dependencies.getAppVersionName(app));

        Intent intent = new Intent(Intent.ACTION_SEND);
        // The vendor id is added to the subject and body only when Dependencies returns a non-null
        // id; id 42 gives the subject "Crash Report Customer ID:42".
        String vendorIdText = Dependencies.getVendorID(app) == null ? "" : " Customer ID:" + Dependencies.getVendorID(app);
        String subject = "Crash Report" + vendorIdText;
        String errorMessage = errorReport.toString() + "\n";
        String body = "Crash Logs: " + vendorIdText + "\n" + Utils.prettyJson(misc) + "\n\n" + errorMessage;
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"crash.reports@company.example"});
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.setType("text/plain");
        // Started from the application context, which requires FLAG_ACTIVITY_NEW_TASK. The chooser
        // lists apps that handle a plain-text ACTION_SEND.
        app.startActivity(Intent.createChooser(intent, "Send Crash To:").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // Forwarding after the chooser starts lets the earlier handler still process the crash.
        defaultUEH.uncaughtException(thread, e);

    }
}
