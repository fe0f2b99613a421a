/*
 * Keeps at most one progress dialog, in a static field. show() first dismisses any previous
 * dialog. It then builds a new translucent, non-cancelable dialog with the given message, unless
 * the activity is null or finishing. dismiss() hides the current dialog if it is showing and
 * always clears the field, so it can be called any number of times.
 */
package com.mivalio.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import com.mivalio.R;

/**
 * One app-wide, non-cancelable loader. Showing it again replaces the one on screen, so a single
 * dismiss() always clears it.
 */
public class ProgressDialog {
    private static Dialog progressDialog;

    public static void show(Activity activity) {
        show(activity, activity.getString(R.string.loading));
    }

    public static void show(Activity activity, String message) {
        dismiss();
        // Checked after the old dialog is gone, so a finishing activity still clears a previous
        // loader without getting a new one.
        if (activity == null || activity.isFinishing()) return;
        progressDialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
        progressDialog.setContentView(R.layout.dialog_progress);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        TextView tvProgressMessage = progressDialog.findViewById(R.id.tvProgressMessage);
        tvProgressMessage.setText(message);
        progressDialog.show();
    }

    public static void dismiss() {
        if (progressDialog != null) {
            try {
                if (progressDialog.isShowing()) progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Cleared even when dismissing threw, so the next show() starts from nothing.
            progressDialog = null;
        }
    }
}
