package com.mivalio.retrofit2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.mivalio.appdata.AppManager;
import com.mivalio.appdata.Config;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the services on the server address of the current app mode. The Retrofit instance is
 * kept while the address stays the same and rebuilt when the mode or the address changes.
 */
public class RestClient {
    /**
     * Applies separately to connecting, reading and writing, not to the whole call.
     */
    private static final long TIMEOUT_SECONDS = 30;
    /**
     * Numbers inside the untyped data of a response keep their text, so a model field read from
     * them later gets 12, not 12.0, whether it is a number or a String.
     */
    private static final Gson GSON = new GsonBuilder()
            .setObjectToNumberStrategy(ToNumberPolicy.LAZILY_PARSED_NUMBER)
            .create();
    private static Retrofit retrofit;

    public static ApiInterface getApiInterface(Context context) {
        return getRetrofit(context).create(ApiInterface.class);
    }

    public static ZohoApiInterface getZohoApiInterface() {
        return getRetrofit(null).create(ZohoApiInterface.class);
    }

    public static JungleMapsApi getJungleMapsApi() {
        return getRetrofit(null).create(JungleMapsApi.class);
    }

    static Gson getGson() {
        return GSON;
    }

    /**
     * Synchronized so concurrent callers do not each rebuild it on an address change.
     */
    private static synchronized Retrofit getRetrofit(Context context) {
        // Without a context the app context from AppManager is used; every service shares this one
        // address.
        String serverUrl = Config.getServerUrl(context != null ? context : AppManager.getInstance().getContext());
        if (retrofit == null || !retrofit.baseUrl().toString().equals(serverUrl)) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                    .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                    .writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                    .build();
            // Retrofit rejects a base URL whose path does not end in "/", so the configured
            // address needs one.
            retrofit = new Retrofit.Builder()
                    .baseUrl(serverUrl)
                    .client(client)
                    .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                    .addConverterFactory(GsonConverterFactory.create(GSON))
                    .build();
        }
        return retrofit;
    }
}
