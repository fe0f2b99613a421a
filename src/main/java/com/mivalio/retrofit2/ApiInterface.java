/*
 * Retrofit turns each method into a Call that the caller runs with execute or enqueue; the map
 * becomes the request fields, and the response is parsed into BaseModel. All methods but the final
 * multipart upload share one form-encoded shape, so adding an endpoint takes one annotated method
 * with its path. The server address comes from the Retrofit instance that creates this interface.
 */
package com.mivalio.retrofit2;

import com.mivalio.models.BaseModel;

import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;

/**
 * The app backend. Every call posts its fields to the path named after the method and answers with
 * the common envelope (status, message, data).
 */
public interface ApiInterface {

    @FormUrlEncoded
    @POST("fetch_app_config")
    Call<BaseModel> fetchAppConfig(@FieldMap Map<String, String> params);

    /**
     * A Call can run only once; calling execute or enqueue again on the same object throws
     * IllegalStateException, so a retry needs clone().
     */
    @FormUrlEncoded
    @POST("login_via_access_token")
    Call<BaseModel> loginViaAccessToken(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("signup")
    Call<BaseModel> signup(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("user_exist")
    Call<BaseModel> userExist(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("social_login")
    Call<BaseModel> socialLogin(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("login")
    Call<BaseModel> login(@FieldMap Map<String, String> params);

    /**
     * The signature fixes no field names; the keys the caller puts in the map are the names the
     * server sees, so a misspelled key shows up only as a server-side error.
     */
    @FormUrlEncoded
    @POST("verify_otp")
    Call<BaseModel> verifyOTP(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("verify_phone_number_via_otp")
    Call<BaseModel> verifyPhoneNumberViaOTP(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("resend_otp")
    Call<BaseModel> resendOTP(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("change_phone_number")
    Call<BaseModel> changePhoneNumber(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("forgot_password")
    Call<BaseModel> forgotPassword(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("change_password")
    Call<BaseModel> changePassword(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("logout")
    Call<BaseModel> logout(@FieldMap Map<String, String> params);

    /**
     * The path must match the server's route exactly as written; renaming the method leaves the
     * path unchanged.
     */
    @FormUrlEncoded
    @POST("refferal")
    Call<BaseModel> refferal(@FieldMap Map<String, String> params);

    /**
     * Paths have no leading slash, so Retrofit resolves them against the base URL's path; a
     * leading slash would drop any path prefix of the base URL.
     */
    @FormUrlEncoded
    @POST("get_job_details")
    Call<BaseModel> getJobDetails(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("get_tracking_id")
    Call<BaseModel> getTrackingId(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("sos_emergency_call")
    Call<BaseModel> sosEmergencyCall(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("set_customer_masking")
    Call<BaseModel> setCustomerMasking(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("export_task_pdf")
    Call<BaseModel> exportTaskPdf(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("cancel_booking")
    Call<BaseModel> cancelBooking(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("rate_task")
    Call<BaseModel> rateTask(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("get_taxi_categories")
    Call<BaseModel> getTaxiCategories(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("fare_estimate")
    Call<BaseModel> fareEstimate(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("fetch_merchant_cards")
    Call<BaseModel> fetchMerchantCards(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("get_promo")
    Call<BaseModel> getPromo(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("apply_promo")
    Call<BaseModel> applyPromo(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("add_money_to_wallet")
    Call<BaseModel> addMoneyToWallet(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("view_vendor_recurring_task")
    Call<BaseModel> viewVendorRecurringTask(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("delete_vendor_recurring_task")
    Call<BaseModel> deleteVendorRecurringTask(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("add_vendor_recurring_exceptions")
    Call<BaseModel> addVendorRecurringExceptions(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("remove_vendor_recurring_exceptions")
    Call<BaseModel> removeVendorRecurringExceptions(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("get_super_categories")
    Call<BaseModel> getSuperCategories(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("get_app_catalogue")
    Call<BaseModel> getAppCatalogue(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("get_products_for_category")
    Call<BaseModel> getProductsForCategory(@FieldMap Map<String, String> params);

    /**
     * The return type does not say what data holds; any endpoint-specific model has to be derived
     * by the caller from the common envelope.
     */
    @FormUrlEncoded
    @POST("get_all_tasks")
    Call<BaseModel> getAllTasks(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("get_wallet")
    Call<BaseModel> getWallet(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("edit_profile")
    Call<BaseModel> editProfile(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("update_signup_template_data")
    Call<BaseModel> updateSignupTemplateData(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("get_bill_breakdown")
    Call<BaseModel> getBillBreakdown(@FieldMap Map<String, String> params);

    /**
     * Values are Strings, so numbers and flags must be formatted as text by the caller, unlike
     * CommonParamJson bodies, which keep their types.
     */
    @FormUrlEncoded
    @POST("create_task")
    Call<BaseModel> createTask(@FieldMap Map<String, String> params);

    /**
     * enqueue runs the request off the caller's thread and on Android delivers the callback on the
     * main thread; execute blocks, so it must not run on the main thread.
     */
    @FormUrlEncoded
    @POST("pay_pending_amount")
    Call<BaseModel> payPendingAmount(@FieldMap Map<String, String> params);

    /**
     * Posts the user's fields with one image as multipart; data holds the stored image's URL.
     */
    @Multipart
    @POST("upload_reference_images")
    Call<BaseModel> uploadReferenceImages(@PartMap Map<String, RequestBody> params, @Part MultipartBody.Part image);
}
