/*
 * Builds and shows the same kind of button-only alert that cannot be cancelled, using the
 * dialog_alert_sign_up layout. Builder gathers the activity, listener, purpose, backpack, title,
 * message and button text into a separate AlertDialogSignUp instance. build() runs Utils.assign on
 * message and button text and then init(), which creates and wires the Dialog. show() has no
 * return value, so callers hold on to this object rather than the Dialog. The button closes the
 * alert and then hands purpose and backpack to the listener.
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
public class AlertDialogSignUp {
    private static final String TAG = AlertDialogSignUp.class.getSimpleName();
    /**
     * Null before a successful init and after dismiss(). show() and dismiss() skip their work
     * while it is null.
     */
    private Dialog alertDialog;
    private Listener listener;
    private Activity activity;
    private Bundle backpack;
    /**
     * Returned unchanged to the listener so it can tell alerts apart. It defaults to 0.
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
     * Exceptions are printed and swallowed and this is returned anyway. A failed setup leaves
     * show() with nothing to display.
     */
    private AlertDialogSignUp init() {
        try {
            alertDialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
            alertDialog.setContentView(R.layout.dialog_alert_sign_up);
            Window window = alertDialog.getWindow();
            // 0.8 dims the screen behind to 80 percent, and only once FLAG_DIM_BEHIND is added.
            window.getAttributes().dimAmount = 0.8f;
            window.getAttributes().windowAnimations = R.style.CustomDialog;
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // The back key and outside taps are ignored, so the button or dismiss() must close it.
            alertDialog.setCancelable(false);
            alertDialog.setCanceledOnTouchOutside(false);
            TextView tvTitle = alertDialog.findViewById(R.id.tvTitle);
            TextView tvMessage = alertDialog.findViewById(R.id.tvMessage);
            Button btnAction = alertDialog.findViewById(R.id.btnAction);
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // With a null title, the title view is left as the layout defines it.
            if (title != null) {
                tvTitle.setText(title);
                tvTitle.setTypeface(Font.getBold(activity));
                tvTitle.setVisibility(View.VISIBLE);
            }
            // The message is parsed as HTML, so markup in it is rendered.
            tvMessage.setText(Html.fromHtml(message));
            tvMessage.setTypeface(Font.getRegular(activity));
            btnAction.setText(actionButton);
            btnAction.setTypeface(Font.getRegular(activity));
            btnAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closes before notifying. The field is not cleared here, so show() can reopen
                    // this dialog.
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

    /**
     * There is no isShowing() in this class, so callers track visibility themselves.
     */
    public void show() {
        if ((activity != null) && (alertDialog != null)) {
            try {
                alertDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void dismiss() {
        if ((activity != null) && (alertDialog != null) && (alertDialog.isShowing())) {
            try {
                alertDialog.dismiss();
                // Clearing the reference turns any later show() into a no-op.
                alertDialog = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * build() returns the inner instance, not the builder, so callers must use its return value.
     */
    public static class Builder extends AlertDialogSignUp {
        private AlertDialogSignUp alertDialog;

        public Builder(Activity activity) {
            alertDialog = new AlertDialogSignUp();
            alertDialog.activity = activity;
            // A host implementing Listener is picked up automatically, and listener() can override
            // it afterwards.
            if (activity instanceof Listener) {
                alertDialog.listener = (Listener) activity;
            }
        }

        public Builder(Fragment fragment) {
            alertDialog = new AlertDialogSignUp();
            // Needs an attached fragment. Otherwise the activity is null and every string lookup
            // in getString fails.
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

        public Builder title(String title) {
            alertDialog.title = title;
            return this;
        }

        public Builder message(int message) {
            return message(getString(message));
        }

        /**
         * A null message is stored as is. Only build()'s Utils.assign call handles it.
         */
        public Builder message(String message) {
            alertDialog.message = message;
            return this;
        }

        public Builder button(int id) {
            return button(getString(id));
        }

        Builder button(String action) {
            alertDialog.actionButton = action;
            return this;
        }

        public AlertDialogSignUp build() {
            // Both texts pass through Utils.assign with a resource string before init() reads
            // them.
            alertDialog.message = Utils.assign(alertDialog.message, getString(R.string.message));
            alertDialog.actionButton = Utils.assign(alertDialog.actionButton, getString(R.string.ok_text));
            return alertDialog.init();
        }

        private String getString(int id) {
            // Resolves resource ids through the stored activity, which must be non-null.
            return alertDialog.activity.getString(id);
        }
    }
}
