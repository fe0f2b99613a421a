package com.mivalio.appdata;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.mivalio.R;
import com.mivalio.activity.CheckEmailActivity;
import com.mivalio.dialog.AlertDialog;
import com.mivalio.models.BaseModel;
import com.mivalio.models.appConfiguration.Datum;
import com.mivalio.retrofit2.APIError;
import com.mivalio.retrofit2.CommonParams;
import com.mivalio.retrofit2.ResponseResolver;
import com.mivalio.retrofit2.RestClient;
import com.mivalio.utility.Log;
import com.mivalio.utility.Prefs;

import java.util.Locale;

/**
 * App-wide state that is not a setting of its own: the activity in front, permissions, the
 * non-release switches (server, device type, flavor), logout and the update check.
 */
public class AppManager {
    /**
     * This is the request code of the store page that inStoreAppUpdate opens. It lets the
     * activity's result handler recognise the return from the store.
     */
    public static final int REQUEST_CODE_STORE_UPDATE = 549;
    private static AppManager appManager;
    private Context context;
    private Activity activity;

    /**
     * Created on the first call and kept in a static field for the life of the process.
     */
    public static AppManager getInstance() {
        if (appManager == null) {
            appManager = new AppManager();
        }
        return appManager;
    }

    /**
     * Keeps the application context and follows the activity in front from here on.
     */
    public void init(Application application) {
        // Only the application context is kept, so this static holder does not keep an activity
        // alive.
        context = application.getApplicationContext();
        // Until init runs, getActivity() and getContext() return null.
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity createdActivity, Bundle savedInstanceState) {
                // Set on create as well as on resume, so an activity counts as current before its
                // first resume.
                activity = createdActivity;
            }

            @Override
            public void onActivityStarted(Activity startedActivity) {
            }

            @Override
            public void onActivityResumed(Activity resumedActivity) {
                // Returning to an earlier activity makes it current again.
                activity = resumedActivity;
            }

            @Override
            public void onActivityPaused(Activity pausedActivity) {
            }

            @Override
            public void onActivityStopped(Activity stoppedActivity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity savedActivity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity destroyedActivity) {
                // Only the tracked activity clears the field. Destroying a background activity
                // leaves the front one in place. After a clear, getActivity() returns null until
                // another activity is created or resumed.
                if (activity == destroyedActivity) {
                    activity = null;
                }
            }
        });
    }

    public Activity getActivity() {
        return activity;
    }

    public Context getContext() {
        return context;
    }

    public String getAppFlavor() {
        return Prefs.with(context).getString("app_flavor", "");
    }

    public void setAppFlavor(String appFlavor) {
        Prefs.with(context).save("app_flavor", appFlavor);
    }

    /**
     * Every permission must be granted. The first one missing returns false, and an empty array
     * returns true.
     */
    public boolean isPermissionGranted(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true when every permission is already granted. Otherwise asks for them, after
     * showing the explanation when the system says the user should see one, and returns false;
     * the answer arrives in the activity's onRequestPermissionsResult with requestCode.
     */
    public boolean askUserToGrantPermission(final Activity activity, final String[] permissions, String explanation, final int requestCode) {
        if (isPermissionGranted(activity, permissions)) {
            return true;
        }
        // The explanation shows if the system wants one for any of the permissions.
        boolean showExplanation = false;
        for (String permission : permissions) {
            showExplanation |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
        }
        if (showExplanation) {
            // The request waits for the dialog's action and is made whatever purpose the dialog
            // reports.
            new AlertDialog.Builder(activity).message(explanation).listener(new AlertDialog.Listener() {
                @Override
                public void performPostAlertAction(int purpose, Bundle backpack) {
                    ActivityCompat.requestPermissions(activity, permissions, requestCode);
                }
            }).build().show();
        } else {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }
        // Both branches return false. The grant or refusal arrives later, in the result callback.
        return false;
    }

    /**
     * Lets the tester pick the app mode; the next request goes to that mode's server.
     */
    public void openChangeServerDialog(final Activity activity, final TextView tvServer) {
        // The rows follow the enum order, so the current mode's ordinal is also its row index.
        final Config.AppMode[] appModes = Config.AppMode.values();
        String[] items = new String[appModes.length];
        for (int i = 0; i < appModes.length; i++) {
            items[i] = appModes[i].getModeName() + "\n" + Config.getServerUrl(activity, appModes[i]);
        }
        new android.app.AlertDialog.Builder(activity)
                .setSingleChoiceItems(items, Config.getAppMode(activity).ordinal(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The mode is saved in Prefs, and getServerUrl reads it on every call, so
                        // the choice holds for later requests and after a restart.
                        Config.setAppMode(activity, appModes[which]);
                        tvServer.setText(Config.getCurrentAppModeName(activity));
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Lets the tester type the device type sent with every request.
     */
    public void openChangeDeviceTypeDialog(final Activity activity) {
        final EditText etDeviceType = new EditText(activity);
        etDeviceType.setInputType(InputType.TYPE_CLASS_NUMBER);
        etDeviceType.setText(String.valueOf(Dependencies.getDeviceType(activity)));
        new android.app.AlertDialog.Builder(activity)
                .setTitle(R.string.device_type)
                .setView(etDeviceType)
                .setPositiveButton(R.string.ok_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String deviceType = etDeviceType.getText().toString().trim();
                        // Empty input keeps the old device type.
                        if (!deviceType.isEmpty()) {
                            Dependencies.setDeviceType(activity, Integer.parseInt(deviceType));
                            TextView tvDeviceType = activity.findViewById(R.id.tvDeviceType);
                            // With device type 3 the label reads the device type text, a line
                            // break, then "3".
                            tvDeviceType.setText(String.format(Locale.ENGLISH, "%s%d",
                                    activity.getString(R.string.device_type) + "\n", Dependencies.getDeviceType(activity)));
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Lets the tester type the app flavor.
     */
    public void openChangeAppFlavorDialog(final Activity activity) {
        final EditText etAppFlavor = new EditText(activity);
        etAppFlavor.setText(getAppFlavor());
        new android.app.AlertDialog.Builder(activity)
                .setTitle(R.string.app_flavor)
                .setView(etAppFlavor)
                .setPositiveButton(R.string.ok_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Unlike the device type, empty input is saved, as an empty flavor.
                        setAppFlavor(etAppFlavor.getText().toString().trim());
                        TextView tvAppFlavor = activity.findViewById(R.id.tvAppFlavor);
                        tvAppFlavor.setText(String.format(Locale.ENGLISH, "%s%s",
                                activity.getString(R.string.app_flavor) + "\n", getAppFlavor()));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Ends the session: the backend is told to forget the token, then on this device the tokens,
     * the guest flag and the cart are cleared and the email screen opens as the only screen. The
     * local session ends whatever the backend answers.
     */
    public void logoutCallback(Activity activity) {
        // The token is read here, before it is cleared below, so the logout request carries the
        // current one.
        CommonParams params = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(activity))
                .add("app_device_type", Dependencies.getDeviceType(activity))
                .build();
        // The call is asynchronous. The local clearing below does not wait for it.
        RestClient.getApiInterface(activity).logout(params.getMap()).enqueue(new ResponseResolver<BaseModel>(null, false, false) {
            @Override
            public void success(BaseModel baseModel) {
            }

            @Override
            public void failure(APIError error) {
                // A failure is only logged, because the local session is already gone.
                Log.e("AppManager", "Server sign-out failed: " + error.getMessage());
            }
        });
        Dependencies.saveAccessToken(activity, "");
        Dependencies.saveDemoAccessToken(activity, "");
        Dependencies.setGuestLogin(activity, false);
        Dependencies.setSelectedProductsArrayList(null);
        Intent intent = new Intent(activity, CheckEmailActivity.class);
        // Together these flags drop every screen of the task, so Back cannot return into the
        // signed-out session.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Compares the version in the saved app configuration with the installed one. Only a forced
     * update leads to the store; a soft update needs the store's in-app update service, which the
     * app does not have.
     */
    public void checkAppInSoftUpdate(Activity activity) {
        Datum config = AppConfig.getConfig(activity);
        // Without a saved configuration or version there is nothing to compare, so no check is
        // made.
        if (config == null || config.getAppVersion() == null) {
            return;
        }
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            // A missing isForce counts as not forced.
            boolean isForce = config.getIsForce() != null && config.getIsForce() == 1;
            // appVersion must be a whole number, because only NameNotFoundException is caught. For
            // example, "42" against versionCode 41 with isForce 1 opens the store.
            if (Integer.parseInt(config.getAppVersion()) > info.versionCode && isForce) {
                inStoreAppUpdate(true, activity);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * For a forced update, opens the app's store page for result 549 (the web page when no store
     * app handles it); the caller repeats this when the user comes back without updating.
     */
    public void inStoreAppUpdate(boolean isForceUpdate, Activity activity) {
        if (!isForceUpdate) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
        // The market: link needs a store app to handle it. Without one, the web page opens
        // instead.
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName()));
        }
        activity.startActivityForResult(intent, REQUEST_CODE_STORE_UPDATE);
    }
}
