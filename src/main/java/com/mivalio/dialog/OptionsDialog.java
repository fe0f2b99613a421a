/*
 * A confirmation dialog assembled through a Builder that writes straight into a new OptionsDialog.
 * The text setters resolve string resources through the activity. build() fills in defaults and
 * calls init() to create the Dialog and wire both buttons, and show() displays it. If the activity
 * itself implements Listener, the Builder constructor takes it as the listener, and a later
 * listener(...) call replaces it. purpose and backpack are only stored and handed back unchanged
 * to whichever listener method fires, so one listener can tell several dialogs apart.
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

import com.mivalio.R;
import com.mivalio.utility.Font;
import com.mivalio.utility.Utils;

/**
 * Builds a two-button, non-cancelable confirmation. Use Builder, then build() and show(); either
 * button dismisses the dialog before the listener hears of it.
 */
@SuppressWarnings("unused")
public class OptionsDialog {
    /**
     * Null until init() succeeds, and set back to null by dismiss().
     */
    private Dialog optionsDialog;
    private Listener listener;
    /**
     * init() and the Builder's string lookups need it; show() and dismiss() do nothing while it is
     * null.
     */
    private Activity activity;
    private Bundle backpack;
    /**
     * Stays 0 when the Builder's purpose(...) is never called.
     */
    private int purpose;
    private String title, message, positiveButton, negativeButton;

    public interface Listener {
        void performPositiveAction(int purpose, Bundle backpack);

        void performNegativeAction(int purpose, Bundle backpack);
    }

    /**
     * Creates the Dialog from the fields set by Builder. Any exception is only printed, leaving
     * optionsDialog null, so show() then does nothing.
     */
    private OptionsDialog init() {
        try {
            optionsDialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
            optionsDialog.setContentView(R.layout.dialog_options);
            Window window = optionsDialog.getWindow();
            // Dims what is behind the dialog by 0.8; the FLAG_DIM_BEHIND added below is what
            // applies the dimming.
            window.getAttributes().dimAmount = 0.8f;
            window.getAttributes().windowAnimations = R.style.CustomDialog;
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Neither back nor an outside tap closes it, so the dialog ends only through a button
            // or dismiss().
            optionsDialog.setCancelable(false);
            optionsDialog.setCanceledOnTouchOutside(false);
            TextView tvTitle = optionsDialog.findViewById(R.id.tvOptionsTitle);
            TextView tvMessage = optionsDialog.findViewById(R.id.tvOptionsMessage);
            Button btnPositive = optionsDialog.findViewById(R.id.btnOptionsPositive);
            Button btnNegative = optionsDialog.findViewById(R.id.btnOptionsNegative);
            // The title view is made visible only when a title was set; otherwise it keeps the
            // layout's own visibility.
            if (title != null) {
                tvTitle.setText(title);
                tvTitle.setTypeface(Font.getBold(activity));
                tvTitle.setVisibility(View.VISIBLE);
            }
            // The message is parsed as HTML, so markup in the string is rendered rather than shown
            // as text.
            tvMessage.setText(Html.fromHtml(message));
            tvMessage.setTypeface(Font.getRegular(activity));
            btnPositive.setText(positiveButton);
            btnPositive.setTypeface(Font.getRegular(activity));
            btnNegative.setText(negativeButton);
            btnNegative.setTypeface(Font.getRegular(activity));
            btnPositive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissed before the listener runs; the listener receives the stored purpose
                    // and backpack, which are 0 and null if never set.
                    optionsDialog.dismiss();
                    if (listener != null) {
                        listener.performPositiveAction(purpose, backpack);
                    }
                }
            });
            btnNegative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    optionsDialog.dismiss();
                    if (listener != null) {
                        listener.performNegativeAction(purpose, backpack);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * Returns the underlying Dialog, or null when init() failed; an error while showing is only
     * printed.
     */
    public Dialog show() {
        if ((activity != null) && (optionsDialog != null)) {
            try {
                optionsDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return optionsDialog;
    }

    public void dismiss() {
        // Only a showing dialog is dismissed and dropped; after that, show() on this object does
        // nothing.
        if ((activity != null) && (optionsDialog != null) && (optionsDialog.isShowing())) {
            try {
                optionsDialog.dismiss();
                optionsDialog = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static class Builder {
        private final OptionsDialog optionsDialog;

        /**
         * The activity is stored before any setter runs, because the int overloads read their
         * strings through it.
         */
        public Builder(Activity activity) {
            optionsDialog = new OptionsDialog();
            optionsDialog.activity = activity;
            if (activity instanceof Listener) {
                optionsDialog.listener = (Listener) activity;
            }
        }

        public Builder purpose(int purpose) {
            optionsDialog.purpose = purpose;
            return this;
        }

        public Builder backpack(Bundle backpack) {
            optionsDialog.backpack = backpack;
            return this;
        }

        public Builder listener(Listener listener) {
            optionsDialog.listener = listener;
            return this;
        }

        public Builder title(int id) {
            return title(getString(id));
        }

        public Builder title(String title) {
            optionsDialog.title = title;
            return this;
        }

        public Builder message(int id) {
            return message(getString(id));
        }

        public Builder message(String message) {
            optionsDialog.message = message;
            return this;
        }

        public Builder positiveButton(int id) {
            optionsDialog.positiveButton = getString(id);
            return this;
        }

        public Builder negativeButton(int id) {
            optionsDialog.negativeButton = getString(id);
            return this;
        }

        /**
         * Fills an empty message and button labels with defaults: "Yes" and "No".
         */
        public OptionsDialog build() {
            // An unset message falls back to the R.string.message text.
            optionsDialog.message = Utils.assign(optionsDialog.message, getString(R.string.message));
            optionsDialog.positiveButton = Utils.assign(optionsDialog.positiveButton, getString(R.string.yes_text));
            optionsDialog.negativeButton = Utils.assign(optionsDialog.negativeButton, getString(R.string.no_text));
            // init() returns the same object, so build() can be chained straight into show().
            return optionsDialog.init();
        }

        private String getString(int id) {
            return optionsDialog.activity.getString(id);
        }
    }
}
