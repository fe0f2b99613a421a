/*
 * Builds and shows an alert with one button that cannot be cancelled. Builder collects the
 * activity, an optional listener, a purpose code, a backpack Bundle, the title, the message and
 * the button text into a fresh AlertDialog. build() fills in fallbacks and calls init(), which
 * creates the Dialog and wires its views. show(), isShowing() and dismiss() then act on that inner
 * Dialog. Pressing the button closes the alert and reports purpose and backpack to the listener,
 * so one listener can serve several alerts by switching on purpose.
 */
package com.mivalio.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.mivalio.R;
import com.mivalio.utility.Font;
import com.mivalio.utility.Utils;

@SuppressWarnings("unused")
public class AlertDialog {
    private static final String TAG = AlertDialog.class.getSimpleName();
    /**
     * Set by init(). It is null until init succeeds and null again after dismiss(), and the null
     * checks in show, isShowing and dismiss rely on that.
     */
    private Dialog alertDialog;
    private Listener listener;
    private Activity activity;
    private Bundle backpack;
    /**
     * A code chosen by the caller and echoed back to the listener. It stays 0 when purpose() is
     * never called.
     */
    private int purpose;
    private String title, message, actionButton;

    public interface Listener {
        void performPostAlertAction(int purpose, Bundle backpack);
    }

    public interface OnActionPerformed {
        void positive();
    }

    /**
     * Any exception during setup is printed and swallowed, and this is still returned. A failure
     * can leave alertDialog null, in which case show() does nothing.
     */
    private AlertDialog init() {
        try {
            alertDialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
            alertDialog.setContentView(R.layout.dialog_alert);
            Window window = alertDialog.getWindow();
            // A value of 0.8 darkens the content behind the alert to 80 percent. The
            // FLAG_DIM_BEHIND added below is what makes the window apply it.
            window.getAttributes().dimAmount = 0.8f;
            window.getAttributes().windowAnimations = R.style.CustomDialog;
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // With both flags off, neither the back key nor a tap outside closes the alert. The
            // action button or dismiss() is the only way out.
            alertDialog.setCancelable(false);
            alertDialog.setCanceledOnTouchOutside(false);
            TextView tvTitle = alertDialog.findViewById(R.id.tvTitle);
            TextView tvMessage = alertDialog.findViewById(R.id.tvMessage);
            Button btnAction = alertDialog.findViewById(R.id.btnAction);
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Without a title, the view keeps whatever visibility the layout gives it.
            if (title != null) {
                tvTitle.setText(title);
                tvTitle.setTypeface(Font.getBold(activity));
                tvTitle.setVisibility(View.VISIBLE);
            }
            // The message is parsed as HTML, so markup tags in it are rendered rather than shown
            // as text.
            tvMessage.setText(Html.fromHtml(message));
            tvMessage.setTypeface(Font.getRegular(activity));
            btnAction.setText(actionButton);
            btnAction.setTypeface(Font.getRegular(activity));
            btnAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissing first means the listener runs after the alert is closed. This
                    // path does not null the field, so a later show() can display the same dialog
                    // again.
                    alertDialog.dismiss();
                    if (listener != null) {
                        listener.performPostAlertAction(purpose, backpack);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }

    public Dialog show() {
        if ((activity != null) && (alertDialog != null)) {
            try {
                alertDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Returns null when init failed or after dismiss().
        return alertDialog;
    }

    public boolean isShowing(){
        return alertDialog != null && alertDialog.isShowing();
    }

    public void dismiss() {
        if ((activity != null) && (alertDialog != null) && (alertDialog.isShowing())) {
            try {
                alertDialog.dismiss();
                // Dropping the reference makes later show() calls do nothing and makes isShowing()
                // return false. Another alert needs a new Builder.
                alertDialog = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The builder configures its own separate AlertDialog held in a field, and build() returns
     * that instance. Callers must therefore keep the returned object, not the builder.
     */
    public static class Builder extends AlertDialog {
        private AlertDialog alertDialog;

        public Builder(Activity activity) {
            alertDialog = new AlertDialog();
            alertDialog.activity = activity;
            // The host is wired as listener automatically when it implements Listener. A later
            // listener() call replaces it.
            if (activity instanceof Listener) {
                alertDialog.listener = (Listener) activity;
            }
        }

        public Builder(Fragment fragment) {
            alertDialog = new AlertDialog();
            // getActivity() returns null for a fragment that is not attached. Every resource-id
            // setter and build() resolve strings through this activity, so the fragment must be
            // attached first.
            alertDialog.activity = fragment.getActivity();
            if (fragment instanceof Listener) {
                alertDialog.listener = (Listener) fragment;
            }
        }

        public Builder purpose(int purpose) {
            alertDialog.purpose = purpose;
            return this;
        }

        public Builder listener(Listener listener) {
            alertDialog.listener = listener;
            return this;
        }

        public Builder backpack(Bundle backpack) {
            alertDialog.backpack = backpack;
            return this;
        }

        public Builder title(int id) {
            return title(getString(id));
        }

        Builder title(String title) {
            alertDialog.title = title;
            return this;
        }

        public Builder message(int message) {
            return message(getString(message));
        }

        public Builder message(String message) {
            // A null message becomes the generic error text, so null never reaches the HTML parse
            // in init.
            if (message == null) {
                message = getString(R.string.unexpected_error_occurred);
            }
            alertDialog.message = message;
            return this;
        }

        public Builder button(int id) {
            return button(getString(id));
        }

        public Builder button(String action) {
            alertDialog.actionButton = action;
            return this;
        }

        public AlertDialog build() {
            // Message and button text each go through Utils.assign together with a resource
            // string, and the result replaces the field.
            alertDialog.message = Utils.assign(alertDialog.message, getString(R.string.message));
            alertDialog.actionButton = Utils.assign(alertDialog.actionButton, getString(R.string.ok_text));
            return alertDialog.init();
        }

        private String getString(int id) {
            // Throws NullPointerException when the builder was given no activity.
            return alertDialog.activity.getString(id);
        }
    }
}
