package com.mivalio.appdata;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mivalio.R;
import com.mivalio.models.AWS;
import com.mivalio.models.NLevelWorkFlowModel.NLevelWorkFlowData;
import com.mivalio.models.ProductCatalogueData.Datum;
import com.mivalio.models.SuperCategories;
import com.mivalio.models.appConfiguration.AppConfigurationModel;
import com.mivalio.models.jungleworks.MapConfig;
import com.mivalio.models.repeatTask.RepeatTaskModel;
import com.mivalio.models.superCategories.SuperCategoriesData;
import com.mivalio.models.userdata.Item;
import com.mivalio.models.userdata.JobDetails;
import com.mivalio.models.userdata.UserOptions;
import com.mivalio.utility.DateUtils;
import com.mivalio.utility.Log;
import com.mivalio.utility.Prefs;
import com.mivalio.utility.Utils;

import io.paperdb.Paper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static holder for session, cart and configuration state: some values live only in memory, some
 * in preferences through Prefs, and some in a Paper book with an in-memory cache in front.
 */
public class Dependencies implements Keys.Prefs {
    private static final boolean isShowCaseApp = false; // SHOW CASE APP
    public static FirebaseAnalytics mFirebaseAnalytics; //Firebase Analytics
    private static final int OCCURANCE_TWO = 2;
    private static final int OCCURANCE_FOURTEEN = 14;
    public static boolean isAppFirstInstall = true;
    private static NLevelWorkFlowData nLevelData;
    private static String nLevelDataHeader;
    public static final boolean ORDER_NOW = false;
    private static AppConfigurationModel appConfigurationModel;
    private static ArrayList<Datum> selectedProductsArrayList;
    private static AWS awsKeys;
    private static Bundle hippoBundle;
    private static Item item;
    private static final int STORE_VERSION = 218;
    private static final String STORE_VERSION_NAME = "2.1.8";

    private static String TAG = Dependencies.class.getName();


    /**
     * This function is used to get device type from preferences
     *
     * @param context This is the context of calling activity
     * @return it returns the device type
     */
    public static int getDeviceType(Context context) {
        // 4874 is the value returned when no device type has been saved yet.
        return Prefs.with(context).getInt("app_device_type", 4874);
    }

    /**
     * This function is used to set device type to preferences
     *
     * @param context This is the context of calling activity
     * @param type    device type
     */
    public static void setDeviceType(Context context, int type) {
        Log.e(TAG, "Device TYPE :: " + type);
        Prefs.with(context).save("app_device_type", type);
    }

    /**
     * This function is used to get the access token from preferences
     */
    public static String getAccessToken(Context context) {
        // A guest session reads the demo token instead of the regular one, so switching the guest
        // flag switches which token requests carry.
        if (isGuestLogin(context))
            return Prefs.with(context).getString("demo_access_token", "");
        return Prefs.with(context).getString("access_token", "");
    }

    /**
     * This function is used to know whether it is a guest login or not
     *
     * @param context This is the instance of calling activity
     * @return It returns true if it is guest login otherwise false
     */
    public static boolean isGuestLogin(Context context) {
        return Prefs.with(context).getBoolean("is_guest_login", false);
    }

    /**
     * This function is used to set guest login
     *
     * @param context     This is the instance of calling activity
     * @param isGuestLogin Put this parameter true if it is guest login false otherwise
     */
    public static void setGuestLogin(Context context, boolean isGuestLogin) {
        Prefs.with(context).save("is_guest_login", isGuestLogin);
    }

    /**
     * This function returns demo access token from preferences
     *
     * @param context This is the instance of calling activity
     * @return It returns demo access token from preferences
     */
    public static String getDemoAccessToken(Context context) {
        return Prefs.with(context).getString("demo_access_token", "");
    }

    public static String getReferralCode(Context context) {

        return Prefs.with(context).getString("referraL_code", "");
    }

    public static String getCredits(Context context) {

        return Prefs.with(context).getString("credits", "");
    }

    public static String getReferrerId(Context context) {

        return Prefs.with(context).getString("referrer_id", "");
    }

    /**
     * THis function is used to get User option from preferences
     *
     * @param context this is the instance of calling activity
     * @return it returns User Option from preferences
     */
    public static UserOptions getUserOptions(Context context) {
        return Prefs.with(context).getObject("user_options",
                UserOptions.class);
    }

    public static UserOptions getDeliveryOptions(Context context) {
        return Prefs.with(context).getObject("delivery_options",
                UserOptions.class);
    }

    public static UserOptions getAdditionalOptions(Context context) {
        return Prefs.with(context).getObject("additional_options",
                UserOptions.class);
    }

    /**
     * This function is used to get Device Token
     *
     * @param context This is the instance of calling activity
     * @return It returns Device Token
     */
    public static String getDeviceToken(Context context) {
        return Prefs.with(context).getString("device_token", "");
    }

    /**
     * This function returns Device name
     *
     * @return It returns the device name
     */
    public static String getDeviceName() {
        return Utils.capitaliseWords(Build.MANUFACTURER + "")
                + " " + Build.MODEL;
    }

    /**
     * This function returns Device OS Version
     */
    public static String getDeviceOSVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * This function is used to get App version code
     */
    public static long getAppVersionCode(Context context) {

        // STORE_VERSION is returned only when the package lookup throws NameNotFoundException.
        long version = STORE_VERSION;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            version = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * This function returns version name of the application itself
     */
    public static String getAppVersionName(Context context) {

        // STORE_VERSION_NAME is returned only when the package lookup fails.
        String version = STORE_VERSION_NAME;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * This function returns the display name of the current locale's country
     */
    public static String getCountryCode(Context context) {
        // Returns the country's display name, such as "India", not an ISO code, despite the method
        // name.
        return context.getApplicationContext().getResources()
                .getConfiguration().locale
                .getDisplayCountry(Locale.getDefault());
    }


    /**
     * This function returns the time zone offset in minutes
     */
    public static long getTimeZoneInMinutes() {
        TimeZone tz = TimeZone.getDefault();
        Calendar cal = GregorianCalendar.getInstance(tz);
        // The offset is taken at the current instant, so daylight saving is included. For example,
        // UTC+05:30 gives 19800000 ms / 60000 = 330.
        return tz.getOffset(cal.getTimeInMillis()) / (60 * 1000);
    }

    /**
     * This function is used to save access token in the preferences
     *
     * @param context Instance of calling activity
     * @param token   access token that needs to be saved in preferences
     */
    public static void saveAccessToken(Context context, String token) {
        Prefs.with(context).save("access_token", token);
    }

    public static void saveDemoAccessToken(Context context, String token) {
        Prefs.with(context).save("demo_access_token", token);
    }

    /**
     * This function is used to saves user options in preferences
     *
     * @param context     this is the instance of calling activty
     * @param userOptions this is the user option data model that needs to be saved
     */
    public static void saveUserOptions(Context context, UserOptions userOptions) {
        Prefs.with(context).save("user_options", userOptions);
    }

    /**
     * This function is used to save AWS Keys
     *
     * @param context instance of calling activity
     * @param aws     aws model
     */
    public static void saveAWSKeys(Activity context, AWS aws) {
        // The in-memory cache and the Paper copy are written together so that getAWSKeys can serve
        // from memory and still recover after the process restarts.
        Dependencies.awsKeys = aws;
        Paper.book().write("aws_keys", aws);
    }

    /**
     * This function is used to get AWS keys
     *
     * @param context instance of calling activity
     */
    public static AWS getAWSKeys(Context context) {
        if (Dependencies.awsKeys == null) {
            // The stored copy is read only when nothing is cached, so a null result is read again
            // on each call.
            Dependencies.awsKeys = Paper.book().read("aws_keys");
        }
        return Dependencies.awsKeys;
    }

    /**
     * This function is used to save delivery options to the preferences
     *
     * @param context     Instance of calling activity
     * @param userOptions user option that needs to be saved
     */
    public static void saveDeliveryOptions(Context context, UserOptions userOptions) {
        Prefs.with(context).save("delivery_options", userOptions);
    }

    /**
     * This function is used to save the additional options to preferences
     *
     * @param context     Instance of calling activity
     * @param userOptions user option that needs to be saved
     */
    public static void saveAdditionalOptions(Context context, UserOptions userOptions) {
        Prefs.with(context).save("additional_options", userOptions);
    }

    /**
     * This function is used to save device token to preferences
     *
     * @param context     Instance of the calling activity
     * @param deviceToken device token that needs to be saved
     */
    public static void saveDeviceToken(Context context, String deviceToken) {
        Prefs.with(context).save("device_token", deviceToken);
    }

    public static void saveReferrerId(Context context, Integer referrerId) {
        Prefs.with(context).save("referrer_id", referrerId);
    }

    public static void saveReferralCode(Context context, String referralCode) {
        Prefs.with(context).save("referraL_code", referralCode);
    }

    public static void saveCredits(Context context, Integer credits) {
        Prefs.with(context).save("credits", credits);
    }

    public static NLevelWorkFlowData getNLevelData() {
        if (nLevelData == null) {
            // This is loaded lazily from Paper on first access. The setter below refreshes both
            // the cache and storage.
            nLevelData = Paper.book().read("n_level_data", null);
        }
        return nLevelData;
    }

    public static void setNLevelData(NLevelWorkFlowData nLevelData) {
        Dependencies.nLevelData = nLevelData;
        Paper.book().write("n_level_data", nLevelData);
    }

    public static String getNLevelHeader() {
        if (nLevelDataHeader == null) {
            nLevelDataHeader = Paper.book().read("n_level_header", null);
        }
        return nLevelDataHeader;
    }

    public static void setNLevelHeader(String nLevelDataHeader) {
        Dependencies.nLevelDataHeader = nLevelDataHeader;
        Paper.book().write("n_level_header", nLevelDataHeader);
    }

    public static AppConfigurationModel getAppConfigurationModel() {
        // This uses the same lazy cache-then-Paper pattern as getNLevelData.
        if (appConfigurationModel == null) {
            appConfigurationModel = Paper.book().read("app_configuration", null);
        }
        return appConfigurationModel;
    }

    public static void setAppConfigurationModel(AppConfigurationModel appConfigurationModel) {
        Dependencies.appConfigurationModel = appConfigurationModel;
        Paper.book().write("app_configuration", appConfigurationModel);
    }

    /**
     * This function returns whether to show emergency button or not
     */
    public static Boolean getIsEmergencySOS(Context context) {

        return Prefs.with(context).getBoolean("emergency_sos", false);

    }

    /**
     * This function sets whether to show emergency button or not
     */
    public static void setIsEmergencySOS(Context context, boolean isEmergencySOS) {

        Prefs.with(context).save("emergency_sos", isEmergencySOS);

    }


    /**
     * This function returns selectedProductsArrayList
     */
    public static ArrayList<Datum> getSelectedProductsArrayList() {

        if (selectedProductsArrayList == null) {
            // The default is an empty list, so callers always get a non-null list. Changes made
            // directly to it stay in memory until setSelectedProductsArrayList persists them.
            selectedProductsArrayList = Paper.book().read("selected_product_list_v2", new ArrayList<>());
        }
        return selectedProductsArrayList;
    }

    /**
     * This function sets selected product list
     */
    public static void setSelectedProductsArrayList(ArrayList<Datum> arrayList) {

        Dependencies.selectedProductsArrayList = arrayList;
        // A null list deletes the stored entry and clears the cache, so the next get starts from a
        // new empty list.
        if (arrayList == null) {
            Paper.book().delete("selected_product_list_v2");
        } else {
            Paper.book().write("selected_product_list_v2", arrayList);
        }
    }

    /**
     * This function adds, replaces or removes a product in the selected product list
     */
    public static void addCartItem(Datum datum) {
        // The per-item option data on the incoming product is blanked before it is stored in the
        // cart.
        if (datum.getUserOptions() != null) {
            for (Item item : datum.getUserOptions().getItems()) {
                item.setData("");
            }

        }
        int exists = 0;
        int existsIndex = 0;
        // If the same product id appears more than once, the last match is the one replaced.
        for (int i = 0; i < getSelectedProductsArrayList().size(); i++) {
            if (getSelectedProductsArrayList().get(i).getProductId().equals(datum.getProductId())) {
                exists = 1;
                existsIndex = i;
            }
        }
        // An existing line is replaced in place, keeping its position. A quantity of 0 removes it.
        // A new product with a quantity of 0 is not added.
        if (exists != 0) {
            getSelectedProductsArrayList().remove(existsIndex);
            if (datum.getSelectedQuantity() != 0)
                getSelectedProductsArrayList().add(existsIndex, datum);
        } else {
            if (datum.getSelectedQuantity() != 0)
                getSelectedProductsArrayList().add(datum);
        }
        // Writes the updated cart back so that Paper matches the in-memory list.
        setSelectedProductsArrayList(getSelectedProductsArrayList());
    }

    /**
     * THis function is used to remove selected product list for particular parent category list
     */
    public static void removeSelectedProductListByParentId(ArrayList<Integer> parentProductIdList, ArrayList<Datum> datumCategoryArrayList) {

        // An empty id list clears the whole cart and zeroes every shown quantity. Otherwise only
        // the first parent id in the list is used.
        if (parentProductIdList.isEmpty()) {
            // Iterating backwards keeps the remaining indexes valid while removing.
            for (int i = getSelectedProductsArrayList().size() - 1; i >= 0; i--) {
                getSelectedProductsArrayList().remove(i);

            }
            for (int i = 0; i < datumCategoryArrayList.size(); i++) {
                datumCategoryArrayList.get(i).setSelectedQuantity(0);
            }
        } else {
            int parentID = parentProductIdList.get(0);
            for (int i = getSelectedProductsArrayList().size() - 1; i >= 0; i--) {
                if (getSelectedProductsArrayList().get(i).getParentCategoryId().equals(parentID))
                    getSelectedProductsArrayList().remove(i);
            }

            for (int i = 0; i < datumCategoryArrayList.size(); i++) {
                if (datumCategoryArrayList.get(i).getParentCategoryId().equals(parentID))
                    datumCategoryArrayList.get(i).setSelectedQuantity(0);
            }
        }

    }

    /**
     * This function returns a description of the selected products
     */
    public static String getProductListDescription(boolean isOrderNow) {
        // Each line is "<qty>X\t<name>\t\t<currency><qty*price>". For example, quantity 2 at price
        // 3.5 gives "2X\tTea\t\t<code>7.0", with "\tProductID-<id>" appended when isOrderNow is
        // true.
        StringBuilder stringBuilder = new StringBuilder();

        for (int i = 0; i < getSelectedProductsArrayList().size(); i++) {
            if (getSelectedProductsArrayList().get(i).getSelectedQuantity() != 0) {
                stringBuilder.append(getSelectedProductsArrayList().get(i).getSelectedQuantity());
                stringBuilder.append("X\t");
                stringBuilder.append(getSelectedProductsArrayList().get(i).getName());
                stringBuilder.append("\t\t");
                stringBuilder.append(Utils.getCurrencyCode());
                double selectedQuant = getSelectedProductsArrayList().get(i).getSelectedQuantity();
                double price = getSelectedProductsArrayList().get(i).getPrice();
                stringBuilder.append(selectedQuant * price);


                if (isOrderNow) {
                    stringBuilder.append("\tProductID-");
                    stringBuilder.append(getSelectedProductsArrayList().get(i).getProductId());
                }

                // No newline is added after the final index.
                stringBuilder.append(i == getSelectedProductsArrayList().size() - 1 ? "" : "\n");
            }
        }
        return stringBuilder.toString();
    }

    /**
     * This function is used to get total of the selected product list
     */
    public static double getProductListSubtotal() {
        // This is the sum of quantity times price. For example, 2 x 3.5 plus 1 x 4.0 gives 11.0.
        double subtotal = 0.0;
        for (int i = 0; i < getSelectedProductsArrayList().size(); i++) {
            if (getSelectedProductsArrayList().get(i).getSelectedQuantity() != 0) {
                double quantity = getSelectedProductsArrayList().get(i).getSelectedQuantity();
                double price = getSelectedProductsArrayList().get(i).getPrice();
                subtotal += (quantity * price);
            }
        }
        return subtotal;
    }

    /**
     * THis function returns the cart size
     */
    public static int getCartSize() {
        // This counts units, not lines, so two lines with quantities 2 and 3 give 5.
        int cartSize = 0;
        for (int i = 0; i < getSelectedProductsArrayList().size(); i++) {
            cartSize += getSelectedProductsArrayList().get(i).getSelectedQuantity();
        }
        return cartSize;
    }

    public static Bundle getHippoBundle() {

        return hippoBundle;
    }

    public static void setHippoBundle(Bundle hippoBundle) {

        Dependencies.hippoBundle = hippoBundle;
    }

    public static void saveSignupTemplates(ArrayList<Item> itemArrayList, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Stored as Gson JSON in the default SharedPreferences rather than through Prefs.
        // getSignupTemplate must read the same key.
        editor.putString("signup_template_data", new Gson().toJson(itemArrayList));
        editor.apply();
    }

    public static ArrayList<Item> getSignupTemplate(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String json = prefs.getString("signup_template_data", null);
        Type type = new TypeToken<ArrayList<Item>>() {
        }.getType();
        // When nothing has been saved, the JSON is null and Gson returns null instead of an empty
        // list.
        return new Gson().fromJson(json, type);
    }

    public static String getLastSelectedProductAddress() {
        String address = "";
        ArrayList<Datum> datumArrayList = Dependencies.getSelectedProductsArrayList();
        if (datumArrayList != null && !datumArrayList.isEmpty()) {
            // The most recently appended cart line decides the address.
            address = datumArrayList.get(datumArrayList.size() - 1).getGeofenceAddress();
        }
        return address;
    }

    public static Location getLastSelectedProductLocation() {
        Location location = null;
        ArrayList<Datum> datumArrayList = Dependencies.getSelectedProductsArrayList();
        if (datumArrayList != null && !datumArrayList.isEmpty()) {
            location = datumArrayList.get(datumArrayList.size() - 1).getGeofenceLocation();
        }
        return location;
    }

    private static String getUniqueDeviceId(Context context) {
        String androidId = android.provider.Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId != null && !androidId.isEmpty()) {
            // An id longer than 10 characters is cut to its last 5. A shorter id is kept whole,
            // and a missing id becomes "".
            if (androidId.length() > 10)
                androidId = androidId.substring(androidId.length() - 5, androidId.length());
        } else {
            androidId = "";
        }
        return androidId;
    }

    public static String getRandomId(Context context) {
        // The current millis are concatenated with the device suffix, for example "1700000000000"
        // + "a1b2c".
        return System.currentTimeMillis() + getUniqueDeviceId(context);
    }

    public static Boolean isFirstTime(Context context) {
        return Prefs.with(context).getBoolean("is_first_time", true);
    }

    public static void setFirstTime(Context context, boolean isFirstTime) {
        Prefs.with(context).save("is_first_time", isFirstTime);
    }

    public static boolean isHippoInitialized(Context context) {
        return Prefs.with(context).getBoolean("is_first_time_after_killed", false);
    }

    public static void setHippoInitialize(Context context, boolean isHippoInitialized) {
        Prefs.with(context).save("is_first_time_after_killed", isHippoInitialized);
    }

    public static SuperCategories getSuperCategoryData(Context context) {

        return Prefs.with(context).getObject("super_category_data",
                SuperCategories.class);
    }

    public static void setVendorID(Context context, Integer vendorID) {
        Prefs.with(context).save("vendor_id", vendorID);
    }

    public static String getVendorID(Context context) {
        return Prefs.with(context).getString("vendor_id", null);
    }

    public static void saveMapConfig(Context context, MapConfig mapConfig) {
        Prefs.with(context).save("map_config", mapConfig);
    }

    public static MapConfig getMapConfig(Context context) {
        return Prefs.with(context).getObject("map_config",
                MapConfig.class);
    }


    /**
     * This function saves super category data to preferences
     */
    public static void setSuperCategoryData(Context context, SuperCategoriesData data) {
        SuperCategories superCategories = new SuperCategories();
        superCategories.setSuperCategoryList(data.getData());
        Prefs.with(context).save("super_category_data", superCategories);
    }

    /**
     * The index in the repeat_task_mode array maps to its Constants.RecurringCycle code: 0, 1, 2,
     * 3, 7 and 4. A value not in the array also returns 0.
     */
    public static int getCycleValue(Context context, String value) {
        String[] repeatTaskModeArray = context.getResources().getStringArray(R.array.repeat_task_mode);
        if (value.equals(repeatTaskModeArray[0])) {
            return Constants.RecurringCycle.DAILY;
        } else if (value.equals(repeatTaskModeArray[1])) {
            return Constants.RecurringCycle.WEEKLY;
        } else if (value.equals(repeatTaskModeArray[2])) {
            return Constants.RecurringCycle.MONTHLY;
        } else if (value.equals(repeatTaskModeArray[3])) {
            return Constants.RecurringCycle.YEARLY;
        } else if (value.equals(repeatTaskModeArray[4])) {
            return Constants.RecurringCycle.ALTERNATE_DAYS;

        } else if (value.equals(repeatTaskModeArray[5])) {

            return Constants.RecurringCycle.FORTNIGHTYLY;
        }
        return 0;
    }

    public static String getEndDateForOccurance(Context context, Date date, RepeatTaskModel repeatTaskModel) {
        String repeatTaskMode = repeatTaskModel.getRepeatTaskMode();
        int endsAfterOccurances = repeatTaskModel.getEndsAfterOccurances();
        Calendar calendar = Calendar.getInstance();
        String[] repeatTaskModeArray = context.getResources().getStringArray(R.array.repeat_task_mode);
        calendar.setTime(date);
        if (repeatTaskMode.equals(repeatTaskModeArray[0])) {
            // Mode 0 adds one day per occurrence after the first. For example, 5 occurrences end 4
            // days later.
            calendar.add(Calendar.DATE, (endsAfterOccurances - 1) * 1);
        } else if (repeatTaskMode.equals(repeatTaskModeArray[1])) {
            ArrayList<Integer> repeatDaysList = repeatTaskModel.getRepeatTaskWeekDays();
            // DAY_OF_WEEK is 1 for Sunday, so the flags list is indexed from Sunday = 0. The start
            // day counts if it is flagged. With no day flagged, the end stays on the start day.
            int count = calendar.get(Calendar.DAY_OF_WEEK) - 1;
            for (int i = count; i < repeatDaysList.size() && repeatDaysList.contains(1); i++) {
                if (repeatDaysList.get(i) == 1) {
                    endsAfterOccurances = endsAfterOccurances - 1;
                }
                if (endsAfterOccurances <= 0) {
                    break;
                } else {
                    // wrap around to the start of the week
                    if (i == repeatDaysList.size() - 1) {
                        // Setting the index to -1 makes the loop's i++ restart at 0. The loop
                        // stops only after enough flagged days have been counted.
                        i = -1;
                    }
                    calendar.add(Calendar.DATE, 1);
                }
            }
        } else if (repeatTaskMode.equals(repeatTaskModeArray[2])) {
            // Monthly and yearly modes advance by occurrences minus one, so the first occurrence
            // is the start date itself.
            calendar.add(Calendar.MONTH, (endsAfterOccurances - 1));
        } else if (repeatTaskMode.equals(repeatTaskModeArray[3])) {
            calendar.add(Calendar.YEAR, (endsAfterOccurances - 1));
        } else if (repeatTaskMode.equals(repeatTaskModeArray[4])) {
            // Mode 4 adds n*2-1 days. For example, 3 occurrences add 5 days.
            calendar.add(Calendar.DATE, ((endsAfterOccurances * OCCURANCE_TWO) - 1) * 1);
        } else if (repeatTaskMode.equals(repeatTaskModeArray[5])) {
            // Mode 5 steps 14 days per extra occurrence. For example, 3 occurrences add 28 days.
            calendar.add(Calendar.DATE, (endsAfterOccurances - 1) * OCCURANCE_FOURTEEN);
        }
        // The end is pinned to 23:59:59 so that the whole final day falls inside the range.
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE)
                , 23, 59, 59);

        String endDate = DateUtils.getInstance().getFormattedDate(calendar.getTime(),
                "yyyy-MM-dd HH:mm:ss");
        Log.e(TAG, "End Date For Occurances :: " + endDate);
        return endDate;

    }

    public static boolean isShowCaseApp() {
        return isShowCaseApp;
    }

    public static String getChannel(Context context) {

        // Each put has its own try block so that one failure does not drop the fields after it.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("app_name", context.getString(R.string.app_name));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            jsonObject.put("app_type", "Android Customer App Tookan");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            jsonObject.put("package_name", "com.customer.shopapp");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // user_id and form_id are added only when an app config exists.
            if (AppConfig.getConfig(context) != null) {
                jsonObject.put("user_id", AppConfig.getConfig(context).getUserId());
                jsonObject.put("form_id", AppConfig.getConfig(context).getFormId());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    public static boolean isOrderNow(Context context) {
        return Prefs.with(context).getBoolean("order_now", false);
    }

    static void setOrderNow(Context context, boolean isOrderNow) {
        Prefs.with(context).save("order_now", isOrderNow);
    }

    public static void setJobDetails(Context context, JobDetails jobDetails) {
        Prefs.with(context).save("job_details", jobDetails);
    }

    public static JobDetails getJobDetails(Context context) {
        return Prefs.with(context).getObject("job_details", JobDetails.class);
    }

    /**
     * The default capacity is 0 when nothing has been saved.
     */
    public static void setCapacityLayout(Context ctx, int capacity) {
        Prefs.with(ctx).save("job_capacity", capacity);
    }

    public static int getCapacityLayout(Context ctx) {
        return Prefs.with(ctx).getInt("job_capacity", 0);
    }
}
