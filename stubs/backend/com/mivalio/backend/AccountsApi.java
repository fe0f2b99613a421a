/*
 * Part of the backend stand-in: accounts. The email check, sign-in (password, saved token, Facebook
 * or Google id), sign-up (regular or guest), the phone's one-time codes (kept in Users, as the
 * user's SMS), password reset and change, referral codes, the sign-up template fields and their
 * images (data/signup_template.json, asked for when the configuration's
 * is_customer_signup_template is 1), the profile and logout.
 */
package com.mivalio.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class AccountsApi {
    /** What a referral code gives its new user and its owner. */
    public static final double REFERRAL_CREDITS = 50;
    /** Registration waiting for the sign-up template's fields; 1 is complete. */
    static final int FIELDS_PENDING = 2;

    private AccountsApi() {
    }

    static void register(Backend backend) {
        Users users = backend.users;
        Map<String, byte[]> uploads = new ConcurrentHashMap<>();

        backend.route("login_via_access_token", request -> userData(request.user(backend), request));

        backend.route("signup", request -> {
            Users.User user;
            if (request.intParam("guest_login", 0) == 1) {
                user = users.create(null, null, true);
                user.isPhoneVerified = 1;
            } else {
                String email = request.require("email");
                if (users.byEmail(email) != null) {
                    throw new Backend.ApiException(201, "An account with this email already exists.");
                }
                String password = request.require("password");
                String firstName = request.require("first_name");
                String phoneNo = request.require("phone_no");
                user = users.create(email, password, false);
                user.firstName = firstName;
                user.lastName = request.params.getOrDefault("last_name", "");
                user.phoneNo = phoneNo;
                user.facebookId = request.param("social_token");
                user.googleId = request.param("google_login_token");
                if (ConfigApi.appConfig(backend).get("is_customer_signup_template").getAsInt() == 1) {
                    user.signupTemplateData = Backend.data("signup_template.json").getAsJsonArray();
                    user.registrationStatus = FIELDS_PENDING;
                }
                users.newOtp(user);
            }
            user.deviceType = request.intParam("app_device_type", 0);
            return userData(user, request);
        });

        backend.route("user_exist", request -> {
            if (users.byEmail(request.require("email")) == null) {
                throw new Backend.ApiException(400, "No account exists for this email.");
            }
            return new JsonObject();
        });

        backend.route("login", request -> {
            Users.User user = users.byEmail(request.require("email"));
            if (user == null || !user.password.equals(request.require("password"))) {
                throw new Backend.ApiException(201, "The email or password is incorrect.");
            }
            if (user.accessToken == null) {
                users.issueToken(user);
            }
            return userData(user, request);
        });

        backend.route("social_login", request -> {
            String facebookId = request.param("social_token");
            String googleId = request.param("google_login_token");
            if (facebookId == null && googleId == null) {
                throw new Backend.ApiException(400, "Parameter missing: social_token");
            }
            Users.User user = users.bySocialId(facebookId, googleId);
            if (user == null) {
                throw new Backend.ApiException(201, "No account is linked to this sign-in yet. Please sign up.");
            }
            if (user.accessToken == null) {
                users.issueToken(user);
            }
            return userData(user, request);
        });

        backend.route("verify_otp", request -> {
            Users.User user = verifiedUser(backend, request);
            JsonObject data = new JsonObject();
            data.addProperty("registration_status", user.registrationStatus);
            return data;
        });

        backend.route("verify_phone_number_via_otp", request -> {
            verifiedUser(backend, request);
            return new JsonObject();
        });

        backend.route("resend_otp", request -> {
            Users.User user = request.user(backend);
            users.newOtp(user);
            throw new Success("A new verification code has been sent to " + user.phoneNo + ".");
        });

        backend.route("change_phone_number", request -> {
            Users.User user = request.user(backend);
            String phoneNo = request.require("new_phone_no");
            user.phoneNo = phoneNo;
            user.isPhoneVerified = 0;
            users.newOtp(user);
            throw new Success("A verification code has been sent to " + phoneNo + ".");
        });

        backend.route("forgot_password", request -> {
            String email = request.require("email");
            if (users.byEmail(email) == null) {
                throw new Backend.ApiException(201, "No account exists for " + email + ".");
            }
            throw new Success("A link to reset your password has been sent to " + email + ".");
        });

        backend.route("change_password", request -> {
            Users.User user = request.user(backend);
            if (!request.require("current_password").equals(user.password)) {
                throw new Backend.ApiException(201, "Your current password is incorrect.");
            }
            user.password = request.require("new_password");
            throw new Success("Your password has been changed.");
        });

        backend.route("refferal", request -> {
            Users.User user = request.user(backend);
            Users.User owner = users.byReferralCode(request.require("referral_code").trim());
            if (owner == null || owner == user || owner.guest) {
                throw new Backend.ApiException(201, "This referral code is not valid.");
            }
            if (user.referredBy != null) {
                throw new Backend.ApiException(201, "A referral code has already been applied.");
            }
            user.referredBy = owner;
            user.credits += REFERRAL_CREDITS;
            owner.credits += REFERRAL_CREDITS;
            JsonObject data = new JsonObject();
            data.addProperty("new_credits", user.credits);
            return data;
        });

        backend.route("update_signup_template_data", request -> {
            Users.User user = request.user(backend);
            JsonArray fields = JsonParser.parseString(request.require("template_data")).getAsJsonArray();
            String missing = firstMissing(fields);
            if (missing != null) {
                throw new Backend.ApiException(201, missing.replace('_', ' ') + " is required.");
            }
            user.signupTemplateData = fields;
            user.registrationStatus = 1;
            return userData(user, request);
        });

        backend.route("upload_reference_images", request -> {
            request.user(backend);
            byte[] image = request.files.get("ref_images");
            if (image == null || image.length == 0) {
                throw new Backend.ApiException(400, "Parameter missing: ref_images");
            }
            String path = "uploads/" + UUID.randomUUID().toString().replace("-", "") + ".jpg";
            uploads.put(path, image);
            backend.route(path, fileRequest -> uploads.get(path));
            return backend.url() + path;
        });

        backend.route("edit_profile", request -> {
            Users.User user = request.user(backend);
            user.firstName = request.require("first_name");
            user.lastName = request.params.getOrDefault("last_name", "");
            user.phoneNo = request.require("phone_no");
            return userData(user, request).get("vendor_details");
        });

        backend.route("logout", request -> {
            users.revoke(request.user(backend));
            return new JsonObject();
        });
    }

    /** The user data answer, with the device type the account signed up with (else the caller's). */
    private static JsonObject userData(Users.User user, Backend.Request request) {
        int deviceType = user.deviceType != 0 ? user.deviceType : request.intParam("app_device_type", 0);
        return Users.toUserData(user, deviceType);
    }

    /** The signed-in user whose phone the sent code verifies; a wrong code is refused. */
    private static Users.User verifiedUser(Backend backend, Backend.Request request) throws Backend.ApiException {
        Users.User user = request.user(backend);
        if (user.otp == null || !user.otp.equals(request.require("otp"))) {
            throw new Backend.ApiException(201, "The verification code is incorrect.");
        }
        user.otp = null;
        user.isPhoneVerified = 1;
        return user;
    }

    /**
     * The display name of the first shown, editable, required field without a value, looking into
     * the branch a conditional field has chosen; null when all are filled.
     */
    private static String firstMissing(JsonArray fields) {
        for (JsonElement element : fields) {
            JsonObject field = element.getAsJsonObject();
            String appSide = field.has("app_side") && !field.get("app_side").isJsonNull() ? field.get("app_side").getAsString() : "1";
            if (appSide.equals("0") || appSide.equals("2")) {
                continue;
            }
            JsonElement data = field.get("data");
            boolean required = field.has("required") && field.get("required").getAsInt() == 1;
            if (required && !hasValue(field.get("data_type").getAsString(), data)) {
                return field.get("display_name").getAsString();
            }
            if (field.has("child_item_list") && field.get("child_item_list").isJsonArray() && data != null && data.isJsonPrimitive()) {
                for (JsonElement child : field.getAsJsonArray("child_item_list")) {
                    if (child.getAsJsonObject().get("value").getAsString().equalsIgnoreCase(data.getAsString())) {
                        String missing = firstMissing(child.getAsJsonObject().getAsJsonArray("items"));
                        if (missing != null) {
                            return missing;
                        }
                    }
                }
            }
        }
        return null;
    }

    private static boolean hasValue(String type, JsonElement data) {
        if (data == null || data.isJsonNull()) {
            return false;
        }
        if (type.equals("Checklist")) {
            for (JsonElement entry : data.getAsJsonArray()) {
                if (entry.getAsJsonObject().has("check") && entry.getAsJsonObject().get("check").getAsString().equalsIgnoreCase("true")) {
                    return true;
                }
            }
            return false;
        }
        if (type.endsWith("Checkbox")) {
            return data.getAsString().equalsIgnoreCase("true");
        }
        if (data.isJsonArray()) {
            return data.getAsJsonArray().size() > 0;
        }
        return !data.getAsString().trim().isEmpty();
    }

    /** A success whose envelope message the app shows: Backend answers a refusal of status 200 as success. */
    private static final class Success extends Backend.ApiException {
        Success(String message) {
            super(200, message);
        }
    }
}
