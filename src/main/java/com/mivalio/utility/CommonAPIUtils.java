package com.mivalio.utility;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import com.google.gson.Gson;

import com.mivalio.R;
import com.mivalio.activity.MultipleWorkflowActivity;
import com.mivalio.activity.NLevelWorkFlowActivity;
import com.mivalio.appdata.AppConfig;
import com.mivalio.appdata.Dependencies;
import com.mivalio.dialog.ProgressDialog;
import com.mivalio.location.LocationUtils;
import com.mivalio.models.BaseModel;
import com.mivalio.models.NLevelWorkFlowModel.NLevelWorkFlowData;
import com.mivalio.models.appConfiguration.Datum;
import com.mivalio.models.superCategories.SuperCategoriesData;
import com.mivalio.models.userdata.UserData;
import com.mivalio.retrofit2.APIError;
import com.mivalio.retrofit2.CommonParams;
import com.mivalio.retrofit2.ResponseResolver;
import com.mivalio.retrofit2.RestClient;

/**
 * Requests shared by several screens: the super categories (the forms the customer can book
 * from) and the n-level app catalogue, after which the home screen opens.
 */
public class CommonAPIUtils {

    /**
     * Loads and keeps the super categories, then opens the home screen with the user data and
     * closes every screen below it: the workflow list when there are several workflows. An
     * n-level app first loads its catalogue, under the first super category's name as the header.
     */
    public static void getSuperCategories(final UserData userData, final Activity activity, Boolean showProgressDialog, Boolean isSecondRequest) {
        // showError is isSecondRequest: only a second attempt shows the error to the user.
        RestClient.getApiInterface(activity).getSuperCategories(getUserParams(activity, userData).build().getMap())
                .enqueue(new ResponseResolver<BaseModel>(activity, showProgressDialog, isSecondRequest) {
                    @Override
                    public void success(BaseModel baseModel) {
                        SuperCategoriesData superCategoriesData = saveSuperCategories(activity, baseModel);
                        // More than one super category means several workflows; an empty or
                        // missing list, or one entry, does not.
                        AppConfig.setIsMultipleWorkflow(activity, superCategoriesData.getData() != null && superCategoriesData.getData().size() > 1);
                        // Several workflows take precedence over an n-level app.
                        if (AppConfig.isMultipleWorkflow(activity)) {
                            launchHome(activity, userData, MultipleWorkflowActivity.class);
                        } else if (AppConfig.getIsNLevelApp(activity)) {
                            // header is null when there are no super categories.
                            String header = Utils.isEmpty(superCategoriesData.getData())
                                    ? null : superCategoriesData.getData().get(0).getFormName();
                            // No progress here; ResponseResolver already closed the first one
                            // before success.
                            getAppCatalogue(header, activity, userData, false);
                        } else {
                            launchHome(activity, userData, Transition.launchHomeActivity());
                        }
                    }

                    @Override
                    public void failure(APIError error) {
                        // Cleared on failure only; success leaves the flag as it is.
                        UIManager.isGetSuperCategoriesInProgress = false;
                    }
                });
    }

    /**
     * Refreshes the kept super categories for a screen opened from a notification; the screen
     * stays where it is.
     */
    public static void getSuperCategoriesInNotificationCase(UserData userData, final Activity activity, Boolean showProgressDialog, Boolean isSecondRequest) {
        RestClient.getApiInterface(activity).getSuperCategories(getUserParams(activity, userData).build().getMap())
                .enqueue(new ResponseResolver<BaseModel>(activity, showProgressDialog, isSecondRequest) {
                    @Override
                    public void success(BaseModel baseModel) {
                        saveSuperCategories(activity, baseModel);
                    }

                    // A failure keeps the previously saved categories.
                    @Override
                    public void failure(APIError error) {
                    }
                });
    }

    /**
     * Loads the n-level catalogue around the saved filter location and keeps it with its header.
     * From the catalogue screen itself the screen is refreshed; from anywhere else the catalogue
     * opens.
     */
    public static void getAppCatalogue(final String header, final Activity activity, final UserData userData, boolean showProgressDialog) {
        CommonParams.Builder builder = getUserParams(activity, userData);
        // Needs at least one form setting; the first one's form id is used.
        builder.add("form_id", userData.getData().getFormSettings().get(0).getFormId());
        Location filterLocation = LocationUtils.getFilterLocation(activity);
        // Without a saved filter location the catalogue is requested without coordinates.
        if (filterLocation != null) {
            builder.add("latitude", filterLocation.getLatitude())
                    .add("longitude", filterLocation.getLongitude());
        }
        RestClient.getApiInterface(activity).getAppCatalogue(builder.build().getMap())
                .enqueue(new ResponseResolver<BaseModel>(activity, showProgressDialog, true) {
                    @Override
                    public void success(BaseModel baseModel) {
                        Dependencies.setNLevelData(readWholeResponse(baseModel, NLevelWorkFlowData.class));
                        Dependencies.setNLevelHeader(header);
                        if (activity instanceof NLevelWorkFlowActivity) {
                            ProgressDialog.dismiss();
                            ((NLevelWorkFlowActivity) activity).refreshFragment();
                        } else {
                            launchHome(activity, userData, NLevelWorkFlowActivity.class);
                        }
                    }

                    @Override
                    public void failure(APIError error) {
                        ProgressDialog.dismiss();
                        UIManager.isGetSuperCategoriesInProgress = false;
                    }
                });
    }

    /**
     * Refreshes the stored app configuration for the given app version, as after on-boarding.
     */
    public void hitOnBoardingApi(final Activity activity, int versionCode) {
        // Sends no user fields, so no UserData is needed.
        CommonParams commonParams = new CommonParams.Builder()
                .add("device_token", Dependencies.getDeviceToken(activity))
                .add("app_version", versionCode)
                .add("app_device_type", Dependencies.getDeviceType(activity))
                .build();
        RestClient.getApiInterface(activity).fetchAppConfig(commonParams.getMap()).enqueue(new ResponseResolver<BaseModel>(activity, false, false) {
            @Override
            public void success(BaseModel baseModel) {
                AppConfig.saveConfig(activity, baseModel.toResponseModel(Datum.class));
            }

            // A failure leaves the stored configuration unchanged.
            @Override
            public void failure(APIError error) {
            }
        });
    }

    /** The parameters that name the signed-in user and this device to the backend. */
    public static CommonParams.Builder getUserParams(Activity activity, UserData userData) {
        // userData, its vendor details included, must be non-null; a null value is left out of the
        // request.
        return new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(activity))
                .add("device_token", Dependencies.getDeviceToken(activity))
                .add("app_version", Dependencies.getAppVersionCode(activity))
                .add("app_device_type", Dependencies.getDeviceType(activity))
                .add("app_access_token", userData.getData().getAppAccessToken())
                .add("user_id", userData.getData().getVendorDetails().getUserId())
                .add("vendor_id", userData.getData().getVendorDetails().getVendorId());
    }

    private static SuperCategoriesData saveSuperCategories(Activity activity, BaseModel baseModel) {
        SuperCategoriesData superCategoriesData = readWholeResponse(baseModel, SuperCategoriesData.class);
        Dependencies.setSuperCategoryData(activity, superCategoriesData);
        // Set only after the data is stored.
        UIManager.isSuperCategoryDataAvailable = true;
        return superCategoriesData;
    }

    /**
     * Reads the whole response, not only its data, as the model: these models keep the list
     * under their own "data" key.
     */
    private static <T> T readWholeResponse(BaseModel baseModel, Class<T> classRef) {
        Gson gson = new Gson();
        // Through a JsonElement tree, without writing a JSON string in between.
        return gson.fromJson(gson.toJsonTree(baseModel), classRef);
    }

    private static void launchHome(Activity activity, UserData userData, Class<?> home) {
        Bundle bundle = new Bundle();
        // The home screen gets the user data under UserData's class name.
        bundle.putSerializable(UserData.class.getName(), userData);
        Intent intent = new Intent(activity, home);
        // Together with finishAffinity below, every earlier screen of this task is closed.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtras(bundle);
        activity.startActivity(intent);
        ActivityCompat.finishAffinity(activity);
        // Must follow startActivity and the finish so the animation applies to this switch.
        activity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }
}
