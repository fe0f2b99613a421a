/*
 * Provides the static helpers that screens call directly, with no instance state beyond the shared
 * lastClickTime used to drop double taps. The four snackBar overloads all end in the four-argument
 * form, which picks a background colour from the type code. The dialer, SMS, browser and
 * navigation helpers all launch through startIntent, so a missing handler app shows an error
 * snackbar instead of crashing. getValuePayment and getCallTaskAs both read only the first form
 * from getFormSettings. showGenericDialog casts the activity to PaymentMethodActivity or
 * RateCommentActivity, so each mode must be opened from that screen.
 */
package com.mivalio.utility;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.text.Html;
import android.text.InputType;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.GsonBuilder;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.mivalio.R;
import com.mivalio.activity.PaymentMethodActivity;
import com.mivalio.activity.RateCommentActivity;
import com.mivalio.appdata.AppConfig;
import com.mivalio.appdata.AppManager;
import com.mivalio.appdata.Constants;
import com.mivalio.appdata.Dependencies;
import com.mivalio.models.userdata.Data;
import com.mivalio.models.userdata.Datum;
import com.mivalio.models.userdata.PaymentMethod;
import com.mivalio.models.userdata.UserData;
import com.mivalio.models.userdata.VendorDetails;

import java.io.File;
import java.util.Collection;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the screens: messages, input, views, intents and the values derived from
 * the signed-in user's data.
 */
public class Utils {
    /**
     * Taps closer together than this are dropped by preventMultipleClicks.
     */
    private static final long MULTIPLE_CLICK_INTERVAL = 1000;
    /**
     * Type codes passed to the four-argument snackBar; any other int gives the neutral grey.
     */
    private static final int SNACKBAR_ERROR = 0;
    private static final int SNACKBAR_SUCCESS = 1;
    /**
     * Static, so one value is shared by every screen calling preventMultipleClicks. It starts at
     * 0, so the first call is accepted once the device has been up for more than a second.
     */
    private static long lastClickTime;

    /**
     * Shows an error message at the bottom of the activity's content.
     */
    public static void snackBar(Activity activity, String message) {
        // android.R.id.content is the root of the activity's own layout, so the bar anchors to the
        // current screen.
        snackBar(activity, message, activity.findViewById(android.R.id.content), SNACKBAR_ERROR);
    }

    public static void snackBar(Activity activity, String message, View view) {
        snackBar(activity, message, view, SNACKBAR_ERROR);
    }

    public static void snackBar(Activity activity, String message, int type) {
        snackBar(activity, message, activity.findViewById(android.R.id.content), type);
    }

    /**
     * The type picks the background: 0 error, 1 success, any other value neutral.
     */
    public static void snackBar(Activity activity, String message, View view, int type) {
        // The overloads that look up the content view call activity.findViewById before reaching
        // here, so this guard on activity only protects callers that pass a view directly.
        if (activity == null || view == null || message == null) return;
        Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG);
        int color;
        // color holds a resource id, not a colour value; it is resolved against the activity's
        // theme below.
        switch (type) {
            case SNACKBAR_ERROR:
                color = R.color.colorRed;
                break;
            case SNACKBAR_SUCCESS:
                color = R.color.status_successful;
                break;
            default:
                color = R.color.dark_grey;
                break;
        }
        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(ContextCompat.getColor(activity, color));
        // The message view is found by the Material library's own id so its text can be white and
        // run to five lines.
        TextView tvMessage = snackbarView.findViewById(com.google.android.material.R.id.snackbar_text);
        tvMessage.setTextColor(ContextCompat.getColor(activity, R.color.white));
        tvMessage.setMaxLines(5);
        snackbar.show();
    }

    public static void snackbarSuccess(Activity activity, String message, View view) {
        snackBar(activity, message, view, SNACKBAR_SUCCESS);
    }

    public static boolean internetCheck(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no network at all, which gives false.
        // Connected means the link is up, not that any server answers.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static void hideSoftKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // With nothing focused, the decor view's token is used instead; it belongs to the same
        // window, so the keyboard still closes.
        hideSoftKeyboard(activity, view == null ? activity.getWindow().getDecorView() : view);
    }

    public static void hideSoftKeyboard(Activity activity, View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the current state, so calling this while the keyboard is already
        // open hides it.
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    public static void showSoftKeyboard(Activity activity, View view) {
        // Focus comes first so the input method attaches to this view before it is asked to show.
        view.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Whitespace-only text counts as empty.
     */
    public static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static boolean isEmpty(EditText editText) {
        // get trims the field's text, so a field holding only spaces counts as empty.
        return isEmpty(get(editText));
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean hasData(String value) {
        return !isEmpty(value);
    }

    public static boolean hasData(Collection<?> collection) {
        return !isEmpty(collection);
    }

    /**
     * The trimmed text of the field.
     */
    public static String get(EditText editText) {
        return editText.getText().toString().trim();
    }

    public static String assign(String value) {
        return assign(value, "");
    }

    /**
     * Returns the value, or the fallback when the value is null or blank.
     */
    public static String assign(String value, String fallback) {
        // Only the emptiness test trims. A non-blank value comes back untrimmed, e.g. " a " stays
        // " a ".
        return isEmpty(value) ? fallback : value;
    }

    /**
     * Text that is not a whole number gives 0.
     */
    public static int toInt(String value) {
        try {
            // A null value throws here and is caught. " 42 " gives 42, while "12.5" and
            // "3000000000" (beyond int range) both give 0.
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static boolean isEmailValid(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    /**
     * Checks a number written with its dial code, e.g. "+14155552671".
     */
    public static boolean isValidPhoneNumber(String phoneNumber) {
        try {
            PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
            // With no default region, only a number starting with '+' parses. "4155552671" throws
            // inside parse and gives false.
            return phoneNumberUtil.isValidNumber(phoneNumberUtil.parse(phoneNumber, null));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Splits a number written with its dial code into the dial code and the national number, e.g.
     * "+14155552671" into "+1" and "4155552671". Throws when the number cannot be parsed.
     */
    public static String[] splitNumberByCode(Activity activity, String phoneNumber) throws Exception {
        // getNationalNumber is a long, so String.valueOf gives plain digits with no spaces or
        // dashes.
        Phonenumber.PhoneNumber number = PhoneNumberUtil.getInstance().parse(phoneNumber, null);
        return new String[]{"+" + number.getCountryCode(), String.valueOf(number.getNationalNumber())};
    }

    /**
     * Splits at the first occurrence only: "Ana Maria Cruz" with ' ' gives "Ana" and "Maria Cruz".
     */
    public static String[] splitViaFirstCharacter(String value, char character) {
        // Pattern.quote makes characters such as '.' or '|' split literally. The limit of 2 keeps
        // the rest whole, and text without the character gives a one-element array, e.g. "Ana"
        // gives ["Ana"].
        return value.trim().split(Pattern.quote(String.valueOf(character)), 2);
    }

    public static void setCommonText(String text, TextView... textViews) {
        for (TextView textView : textViews) {
            textView.setText(text);
        }
    }

    public static void setOnClickListener(View.OnClickListener listener, View... views) {
        for (View view : views) {
            if (view != null) view.setOnClickListener(listener);
        }
    }

    public static void setVisibility(int visibility, View... views) {
        // Unlike setOnClickListener, there is no null check here, so every view passed must exist.
        for (View view : views) {
            view.setVisibility(visibility);
        }
    }

    public static void setEnabled(boolean isEnabled, View... views) {
        for (View view : views) {
            view.setEnabled(isEnabled);
        }
    }

    /**
     * Returns false when called again within a second of the last accepted call.
     */
    public static boolean preventMultipleClicks() {
        // elapsedRealtime counts from boot and ignores wall-clock changes, so changing the device
        // time cannot unblock or block taps.
        long currentTime = SystemClock.elapsedRealtime();
        if (currentTime - lastClickTime < MULTIPLE_CLICK_INTERVAL) {
            return false;
        }
        // Only accepted calls move the mark. Taps at 0, 900 and 1800 ms give true, false and true,
        // because the 900 tap did not reset the window.
        lastClickTime = currentTime;
        return true;
    }

    /**
     * Keeps the session values that later screens read from preferences: the access token (the
     * demo token for a guest), the vendor id, the referral code and the map configuration.
     */
    public static void saveUserInfo(Activity activity, UserData userData) {
        // Missing user data saves nothing, so earlier session values stay in place.
        if (userData == null || userData.getData() == null) return;
        Data data = userData.getData();
        VendorDetails vendorDetails = data.getVendorDetails();
        if (vendorDetails != null) {
            if (vendorDetails.getAccessToken() != null) {
                // A guest session keeps its token under the demo key, so the two kinds of login
                // never overwrite each other's token.
                if (Dependencies.isGuestLogin(activity)) {
                    Dependencies.saveDemoAccessToken(activity, vendorDetails.getAccessToken());
                } else {
                    Dependencies.saveAccessToken(activity, vendorDetails.getAccessToken());
                }
            }
            if (vendorDetails.getVendorId() != null) {
                Dependencies.setVendorID(activity, vendorDetails.getVendorId());
            }
            // Saved whenever vendor details exist; a null code is stored as "", replacing any
            // earlier code.
            Dependencies.saveReferralCode(activity, assign(vendorDetails.getReferralCode()));
        }
        if (data.getMapConfig() != null) {
            Dependencies.saveMapConfig(activity, data.getMapConfig());
        }
    }

    /**
     * Adds up the values of the enabled payment methods of the first form, so the result is a set
     * of Constants.PaymentValues bits: e.g. card (2) and cash (8) give 10, cash alone gives 8.
     */
    public static long getValuePayment(UserData userData) {
        long value = 0;
        Datum formSettings = getFormSettings(userData);
        if (formSettings == null || formSettings.getPaymentMethods() == null) return value;
        for (PaymentMethod paymentMethod : formSettings.getPaymentMethods()) {
            // getEnabled is an Integer, so a null flag is skipped rather than unboxed; only the
            // value 1 counts as enabled.
            if (paymentMethod.getEnabled() != null && paymentMethod.getEnabled() == 1) {
                value += paymentMethod.getValue();
            }
        }
        return value;
    }

    /**
     * The form's own word for a task (call_tasks_as), falling back to "task"; the plural adds "s".
     */
    public static String getCallTaskAs(UserData userData, boolean isSingular, Boolean isCapWord) {
        Datum formSettings = getFormSettings(userData);
        // With no forms the word is "task". A form value of "Job" with isSingular false and
        // isCapWord null becomes "jobs".
        String callTaskAs = assign(formSettings == null ? null : formSettings.getCallTasksAs(), "task").trim();
        if (!isSingular) callTaskAs = callTaskAs + "s";
        // A null isCapWord is treated as false, giving lower case.
        return isCapWord != null && isCapWord ? capitaliseWords(callTaskAs) : callTaskAs.toLowerCase(Locale.getDefault());
    }

    public static String callFleetAs(Activity activity, boolean isCapWord) {
        // The fleet word comes from a string resource rather than the form, and follows the same
        // casing rule as getCallTaskAs.
        String callFleetAs = activity.getString(R.string.driver_en);
        return isCapWord ? capitaliseWords(callFleetAs) : callFleetAs.toLowerCase(Locale.getDefault());
    }

    private static Datum getFormSettings(UserData userData) {
        // Null also covers an empty form list, so the get(0) below only runs when at least one
        // form exists.
        if (userData == null || userData.getData() == null || isEmpty(userData.getData().getFormSettings())) {
            return null;
        }
        return userData.getData().getFormSettings().get(0);
    }

    /**
     * True when the saved app configuration is of the taxi vertical.
     */
    public static boolean isTaxiApp() {
        // Reads the vertical through the activity AppManager currently holds.
        return AppConfig.getVertical(AppManager.getInstance().getActivity()) == Constants.VERTICAL_VALUE_FOR_TAXI;
    }

    public static boolean isTaxiApp(Integer vertical) {
        // A null vertical is never the taxi vertical.
        return vertical != null && vertical == Constants.VERTICAL_VALUE_FOR_TAXI;
    }

    /**
     * A still-unassigned taxi task reads as scheduled when its pickup lies more than the form's
     * schedule offset plus SCHEDULE_TIME_BUFFER minutes after its creation.
     */
    public static boolean isShowScheduledStatus(Activity activity, boolean isJobUnassigned, String creationDatetime,
                                                String jobPickupDatetime, int scheduleOffsetTime, Integer vertical) {
        if (!isJobUnassigned || !isTaxiApp(vertical)) return false;
        // Both texts go through DateUtils.getDate; unreadable text in either one gives false
        // below.
        Date creationDate = DateUtils.getInstance().getDate(creationDatetime);
        Date pickupDate = DateUtils.getInstance().getDate(jobPickupDatetime);
        if (creationDate == null || pickupDate == null) return false;
        // The offset and buffer are minutes. For example, an offset of 30 and a
        // SCHEDULE_TIME_BUFFER of 5 give 35 minutes: a pickup 40 minutes after creation reads as
        // scheduled, while exactly 35 does not, since the test is strict.
        long scheduleBuffer = TimeUnit.MINUTES.toMillis(scheduleOffsetTime + Constants.SCHEDULE_TIME_BUFFER);
        return pickupDate.getTime() - creationDate.getTime() > scheduleBuffer;
    }

    public static int convertDpToPixels(Context context, float dp) {
        // Rounds to the nearest pixel: 16 dp at density 2.75 is 44.0, giving 44 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    public static int convertDpToPixels(Context context, int dp) {
        return convertDpToPixels(context, (float) dp);
    }

    /**
     * "john o'neil smith" gives "John O'neil Smith".
     */
    public static String capitaliseWords(String value) {
        // Null gives "" rather than null, unlike FilterUtils.toCamelCase.
        if (value == null) return "";
        StringBuilder builder = new StringBuilder(value.length());
        boolean isWordStart = true;
        for (char character : value.toCharArray()) {
            // Each whitespace character is copied as is, so runs of spaces and tabs survive; every
            // other letter after a word's first is lowered.
            if (Character.isWhitespace(character)) {
                isWordStart = true;
                builder.append(character);
            } else if (isWordStart) {
                builder.append(Character.toUpperCase(character));
                isWordStart = false;
            } else {
                builder.append(Character.toLowerCase(character));
            }
        }
        return builder.toString();
    }

    /**
     * The currency symbol of the device locale, e.g. "$" for en-US.
     */
    public static String getCurrencyCode() {
        // The default locale must carry a country, or Currency.getInstance throws
        // IllegalArgumentException.
        return Currency.getInstance(Locale.getDefault()).getSymbol();
    }

    /**
     * The ISO 4217 number of the device locale's currency, e.g. 840 for US dollars.
     */
    public static int getCurrencyId() {
        return Currency.getInstance(Locale.getDefault()).getNumericCode();
    }

    /**
     * The folder for the file type under external storage, created when missing.
     */
    public static File getDirectory(Constants.FileType fileType) {
        // The folder is relative to the external storage root and is returned even when mkdirs
        // fails, so writers still see a failure when they use it.
        File folder = new File(Environment.getExternalStorageDirectory(), fileType.directory);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder;
    }

    public static String prettyJson(Map<String, String> map) {
        // Default Gson settings leave out map entries whose value is null.
        return new GsonBuilder().setPrettyPrinting().create().toJson(map);
    }

    public static void openCallDialer(Activity activity, String phoneNumber) {
        // ACTION_DIAL only fills in the dialer and places no call. A null number opens an empty
        // dialer.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + assign(phoneNumber)));
        startIntent(activity, intent);
    }

    public static void openMessagingApplication(Activity activity, String phoneNumber) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + assign(phoneNumber)));
        startIntent(activity, intent);
    }

    public static void redirectUserToUrl(Activity activity, String url) {
        // Uri.parse needs a non-null url.
        startIntent(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Hands the point to whichever maps application handles geo URIs.
     */
    public static void openNavigationApp(Activity activity, LatLng latLng) {
        String point = latLng.latitude + "," + latLng.longitude;
        // The q part repeats the point so the maps app drops a marker on it, e.g.
        // "geo:12.5,77.6?q=12.5,77.6".
        startIntent(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + point + "?q=" + point)));
    }

    private static void startIntent(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            snackBar(activity, activity.getString(R.string.no_app_found_to_open_this_file));
        }
    }

    /**
     * Keeps only the dialable part of a "tel:" link: "tel:+1 (415) 555-2671" gives "tel:+14155552671".
     */
    public static String extractNumber(String telUrl) {
        // The anchored replace strips only a leading lower-case "tel:". Any other letters fall to
        // the digit filter, so "TEL:555" gives "tel:555", and "555 1234" without a prefix gives
        // "tel:5551234".
        return "tel:" + telUrl.replaceFirst("^tel:", "").replaceAll("[^0-9+]", "");
    }

    public static CharSequence fromHtml(String html) {
        // Android 7.0 and above take the mode flag; older versions use the one-argument form. A
        // null html gives empty text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(assign(html), Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(assign(html));
    }

    /**
     * The extension after the last dot, without the dot and in lower case: "a/b.PDF" gives "pdf".
     */
    public static String fileExt(String url) {
        // The last path segment excludes any query, so "x/file.JPG?v=2" gives "jpg". A trailing
        // dot, as in "a.", gives "".
        String path = Uri.parse(url).getLastPathSegment();
        if (path == null || path.lastIndexOf('.') == -1) return "";
        return path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ENGLISH);
    }

    /**
     * Scrolls so the view, at any depth inside the scroll view, comes to the top.
     */
    public static void scrollToView(final NestedScrollView scrollView, final View view) {
        // Posting waits until layout has run, so the getTop values below are set.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                int top = view.getTop();
                ViewParent parent = view.getParent();
                // Each getTop is relative to its parent, so the offsets are summed up to the
                // scroll view. For a view not inside it, the walk stops at the window root.
                while (parent instanceof View && parent != scrollView) {
                    top += ((View) parent).getTop();
                    parent = parent.getParent();
                }
                scrollView.smoothScrollTo(0, top);
            }
        });
    }

    public static Bitmap getBitmap(Context context, @DrawableRes int drawableId) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        // The drawable must report a positive intrinsic size, as a vector or bitmap does. A
        // ColorDrawable reports -1, and createBitmap rejects that.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * A filled circle in the task status colour.
     */
    public static Drawable getTaskStatusPin(Context context, @ColorRes int colorRes) {
        GradientDrawable pin = new GradientDrawable();
        // No size is set, so the circle fills whatever bounds the host view or marker gives it.
        pin.setShape(GradientDrawable.OVAL);
        pin.setColor(ContextCompat.getColor(context, colorRes));
        return pin;
    }

    /**
     * Distance in metres between two points.
     */
    public static double getDistance(double latitude1, double longitude1, double latitude2, double longitude2) {
        float[] results = new float[1];
        // distanceBetween writes the distance into results[0] as a float, measured on the WGS84
        // ellipsoid.
        Location.distanceBetween(latitude1, longitude1, latitude2, longitude2, results);
        return results[0];
    }

    public static int getVersionCode(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // 0 stands for a package lookup that failed.
            return 0;
        }
    }

    /**
     * Marks the support chat as set up for this session once a user has reached a home screen.
     */
    public static void initializeHippo(Activity activity, UserData userData) {
        // The flag is stored through Dependencies, so later calls in the same session return at
        // once.
        if (userData == null || Dependencies.isHippoInitialized(activity)) return;
        Dependencies.setHippoInitialize(activity, true);
    }

    /**
     * Asks for a promo code (isPromo, handed to PaymentMethodActivity.apply) or a tip amount
     * (handed to RateCommentActivity.notifyTip).
     */
    public static void showGenericDialog(final Activity activity, final boolean isPromo) {
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(R.layout.dialog_generic_input);
        Window window = dialog.getWindow();
        // dimAmount 0.8 darkens the screen behind; the transparent window background lets the
        // layout's own shape show.
        window.getAttributes().dimAmount = 0.8f;
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextView tvTitle = dialog.findViewById(R.id.tvGenericInputTitle);
        final EditText etValue = dialog.findViewById(R.id.etGenericInputValue);
        Button btnSubmit = dialog.findViewById(R.id.btnGenericInputSubmit);
        Button btnCancel = dialog.findViewById(R.id.btnGenericInputCancel);
        tvTitle.setText(isPromo ? R.string.enter_promo_code_title : R.string.enter_tip_manually);
        // Promo codes type in capitals. Tips accept digits and one decimal point.
        etValue.setInputType(isPromo ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                : InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String value = get(etValue);
                // value is already trimmed, so spaces alone are refused with the same error.
                if (isEmpty(value)) {
                    etValue.setError(activity.getString(R.string.please_add_text_to_proceed_text));
                    return;
                }
                if (isPromo) {
                    // Dismissed before the callback. The cast throws unless the promo dialog was
                    // opened from PaymentMethodActivity.
                    dialog.dismiss();
                    ((PaymentMethodActivity) activity).apply(value);
                } else {
                    double tipAmount;
                    try {
                        // "12.50" gives 12.5, while a lone "." passes the input type but fails
                        // here and shows the error instead.
                        tipAmount = Double.parseDouble(value);
                    } catch (NumberFormatException e) {
                        etValue.setError(activity.getString(R.string.please_add_text_to_proceed_text));
                        return;
                    }
                    // As with promo, the cast requires the tip dialog to have been opened from
                    // RateCommentActivity.
                    dialog.dismiss();
                    ((RateCommentActivity) activity).notifyTip(tipAmount);
                }
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel just closes the dialog and makes no callback.
                dialog.dismiss();
            }
        });
        // Nothing waits for the result; the outcome arrives only through the callbacks above.
        dialog.show();
    }
}
