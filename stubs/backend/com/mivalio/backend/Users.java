/*
 * Part of the backend stand-in: the accounts it keeps (registered and guest), their tokens and the
 * user data object the app reads as UserData.
 */
package com.mivalio.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class Users {

    public static final class User {
        public final int userId;
        public final int vendorId;
        public String email;
        public String password;
        public String firstName = "";
        public String lastName = "";
        public String phoneNo = "";
        public String accessToken;
        public String appAccessToken;
        public boolean guest;
        public int isPhoneVerified;
        public int registrationStatus = 1;
        public String otp;
        public String referralCode;
        public double credits;
        public double pendingAmount;
        public String facebookId;
        public String googleId;
        public String welcomePopup;
        /** The app_device_type the account signed up with; 0 when unknown. */
        public int deviceType;
        /** The user whose referral code this one applied, or null. */
        public User referredBy;
        public JsonArray signupTemplateData = new JsonArray();
        /** The account's workflows (super categories): the forms of form_settings.json unless changed. */
        public JsonArray superCategories = Backend.data("form_settings.json").getAsJsonArray();

        User(int userId) {
            this.userId = userId;
            this.vendorId = userId;
        }
    }

    private final Random random = new Random();
    private final AtomicInteger nextId = new AtomicInteger(1001);
    private final Map<Integer, User> byId = new ConcurrentHashMap<>();
    private final Map<String, User> byToken = new ConcurrentHashMap<>();

    /** A new account with fresh tokens and referral code. */
    public User create(String email, String password, boolean guest) {
        User user = new User(nextId.getAndIncrement());
        user.email = email;
        user.password = password;
        user.guest = guest;
        user.referralCode = "REF" + user.userId;
        byId.put(user.userId, user);
        issueToken(user);
        return user;
    }

    /** Gives the user a new access token; the old one stops working. */
    public String issueToken(User user) {
        if (user.accessToken != null) {
            byToken.remove(user.accessToken);
        }
        user.accessToken = UUID.randomUUID().toString().replace("-", "");
        user.appAccessToken = user.accessToken;
        byToken.put(user.accessToken, user);
        return user.accessToken;
    }

    /** Sends the user a new one-time code (kept here, as the user's SMS). */
    public String newOtp(User user) {
        String previous = user.otp;
        do {
            user.otp = String.format("%04d", random.nextInt(10000));
        } while (user.otp.equals(previous));
        return user.otp;
    }

    /** The token no longer signs anyone in. */
    public void revoke(User user) {
        if (user.accessToken != null) {
            byToken.remove(user.accessToken);
            user.accessToken = null;
        }
    }

    public User byToken(String token) {
        return token == null ? null : byToken.get(token);
    }

    public User byEmail(String email) {
        for (User user : byId.values()) {
            if (user.email != null && !user.guest && user.email.equalsIgnoreCase(email)) {
                return user;
            }
        }
        return null;
    }

    public User byId(int userId) {
        return byId.get(userId);
    }

    /** The account linked to a Facebook id (social_token) or a Google id (google_login_token). */
    public User bySocialId(String facebookId, String googleId) {
        for (User user : byId.values()) {
            if (facebookId != null && facebookId.equals(user.facebookId) || googleId != null && googleId.equals(user.googleId)) {
                return user;
            }
        }
        return null;
    }

    public User byReferralCode(String code) {
        for (User user : byId.values()) {
            if (user.referralCode.equalsIgnoreCase(code)) {
                return user;
            }
        }
        return null;
    }

    public List<User> all() {
        return new ArrayList<>(byId.values());
    }

    /** The user data object of login, sign-up and profile answers (models.userdata.Data). */
    public static JsonObject toUserData(User user, int deviceType) {
        JsonObject vendor = new JsonObject();
        vendor.addProperty("user_id", user.userId);
        vendor.addProperty("vendor_id", user.vendorId);
        vendor.addProperty("access_token", user.accessToken);
        vendor.addProperty("app_access_token", user.appAccessToken);
        vendor.addProperty("referral_code", user.referralCode);
        vendor.addProperty("first_name", user.firstName);
        vendor.addProperty("last_name", user.lastName);
        vendor.addProperty("email", user.email);
        vendor.addProperty("phone_no", user.phoneNo);
        vendor.addProperty("vendor_image", "");
        vendor.addProperty("credits", user.credits);
        vendor.addProperty("pending_amount", user.pendingAmount);
        vendor.addProperty("is_phone_verified", user.isPhoneVerified);
        vendor.addProperty("registration_status", user.registrationStatus);
        JsonObject data = new JsonObject();
        data.addProperty("android_device_type", deviceType);
        data.addProperty("new_user_id", user.userId);
        data.addProperty("app_access_token", user.appAccessToken);
        data.addProperty("welcome_popup", user.welcomePopup);
        data.add("vendor_details", vendor);
        data.add("signup_template_data", user.signupTemplateData);
        for (String name : new String[]{"form_settings", "categories", "userOptions", "map_config", "vendor_promos"}) {
            if (Files.exists(Backend.DATA.resolve(name + ".json"))) {
                data.add(name, Backend.data(name + ".json"));
            }
        }
        return data;
    }
}
