package com.mivalio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.mivalio.appdata.AppConfig;
import com.mivalio.appdata.Dependencies;
import com.mivalio.backend.Backend;
import com.mivalio.backend.ConfigApi;
import com.mivalio.backend.Users;
import com.mivalio.models.userdata.UserData;
import com.mivalio.retrofit2.RestClient;
import com.mivalio.utility.CommonAPIUtils;
import com.mivalio.utility.Utils;
import com.squareup.picasso.PicassoProvider;

import org.eclipse.paho.android.service.MqttService;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

/** Starts a fresh backend stand-in for each test and points the app's server setting at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Backend backend;

    @Before
    public void startBackend() throws Exception {
        // A fresh process: the app's last tap time and the snackbar queue outlive the clock and the
        // looper that Robolectric resets.
        setStatic(Utils.class, "lastClickTime", -1000L);
        setStatic(Class.forName("com.google.android.material.snackbar.SnackbarManager"), "snackbarManager", null);
        // The system creates the content providers that the manifest declares.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.mivalio.com.squareup.picasso");
        backend = Backend.start();
        // The backend starts first, so its url is known before any activity reads this property.
        System.setProperty("mivalio.server", backend.url());
    }

    private static void setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    @After
    public void stopBackend() {
        backend.stop();
        // Both properties are cleared, so the next test never reaches this stopped backend.
        System.clearProperty("mivalio.server");
        System.clearProperty("mivalio.broker");
    }

    /**
     * Runs the main looper until the condition holds (backend answers arrive on other threads),
     * then until the app has taken the answers of its calls still running.
     */
    protected static void waitFor(BooleanSupplier condition) {
        // The deadline uses the wall clock, because Robolectric's looper clock only moves when it
        // is idled.
        long end = System.currentTimeMillis() + 10_000;
        boolean held = false;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // Once true, this stays true. Conditions that consume what they find (such as
            // getNextStartedActivity) would be false on a second call.
            held = held || condition.getAsBoolean();
            if (held && runningCalls() == 0) {
                // This final idle delivers the callbacks that the last finished calls posted.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in 10 s");
            }
            try {
                // The sleep gives OkHttp's threads time to run.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static int runningCalls() {
        try {
            Field field = RestClient.class.getDeclaredField("retrofit");
            field.setAccessible(true);
            Retrofit retrofit = (Retrofit) field.get(null);
            // Before the first request there is no Retrofit, which counts as 0 running calls. The
            // cast assumes an OkHttpClient call factory.
            return retrofit == null ? 0 : ((OkHttpClient) retrofit.callFactory()).dispatcher().runningCallsCount();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper (and its delayed tasks) for the given time. */
    protected static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Each pass moves the looper clock 20 ms and the wall clock at least 10 ms. So delayed
            // tasks run up to about twice millis ahead.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The activity that the given one started last, if any, or null. */
    protected static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * The latest screen of that class that the app started; the screens started after it are passed
     * over (Robolectric keeps one list of started screens for the whole app and hands out the latest).
     */
    protected static Intent started(Class<? extends Activity> screen) {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent next;
            // Every intent taken here is consumed, matching or not. Ones passed over are gone for
            // later calls.
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Starts the activity that an intent names, as the system would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T launch(Intent intent) {
        try {
            // The intent must be explicit; a null component throws here.
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // setup() runs create, start, resume and makes the window visible.
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Hands Paho's client the binder of MqttService when it binds the service, as the system would. */
    protected static MqttService bindMqttService() {
        Application application = RuntimeEnvironment.getApplication();
        MqttService service = Robolectric.buildService(MqttService.class).create().get();
        // This must run before the client binds, or the bind gets no binder.
        shadowOf(application).setComponentNameAndServiceForBindService(new ComponentName(application, MqttService.class),
                service.onBind(new Intent(application, MqttService.class)));
        return service;
    }

    /** A registered user whose token the app holds, as after a sign-in. */
    protected Users.User signedInUser() {
        // Each test's backend is fresh, so creating this fixed email again does not clash.
        Users.User user = backend.users.create("user@example.com", "Secret@123", false);
        user.firstName = "Asha";
        user.lastName = "Rao";
        user.phoneNo = "+91 9876543210";
        user.isPhoneVerified = 1;
        Dependencies.saveAccessToken(RuntimeEnvironment.getApplication(), user.accessToken);
        return user;
    }

    /** The user data of the user's sign-in answer, as the app reads it. */
    protected static UserData userDataOf(Users.User user) {
        JsonObject body = new JsonObject();
        // The data is wrapped under "data", the shape of the sign-in answer that UserData parses.
        body.add("data", Users.toUserData(user, 1));
        return new Gson().fromJson(body, UserData.class);
    }

    /** Loads the super categories as the app's sign-in does, and answers the screen that it opens. */
    protected static Intent afterSignIn(UserData userData) {
        Activity signIn = Robolectric.buildActivity(Activity.class).setup().get();
        // Each call consumes one started intent. Draining here means the wait below sees only what
        // getSuperCategories starts.
        while (nextStarted(signIn) != null) {
            // screens started earlier are passed over
        }
        CommonAPIUtils.getSuperCategories(userData, signIn, false, false);
        Intent[] home = new Intent[1];
        // The intent is stored while it is tested. A start without a component keeps the wait
        // going.
        waitFor(() -> (home[0] = nextStarted(signIn)) != null && home[0].getComponent() != null);
        return home[0];
    }

    /** The backend's app configuration, saved as the start-up saves it. */
    protected void saveAppConfig() {
        AppConfig.saveConfig(RuntimeEnvironment.getApplication(), new Gson()
                .fromJson(ConfigApi.appConfig(backend), com.mivalio.models.appConfiguration.Datum.class));
    }

    /** Taps the view as a user would, a second after any earlier tap: the app drops taps closer together. */
    protected static void tap(View view) {
        // 1100 ms of looper time is over the one-second gap the app requires between taps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        view.performClick();
    }

    /** Posts a form to the backend as a web page would and answers the page it returns. */
    protected String postForm(String path, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(backend.url() + path).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // The body is written before reading. getInputStream throws IOException on an error
        // status.
        connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        // The "\\A" delimiter reads the whole stream as one token; an empty body gives "".
        try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return scanner.hasNext() ? scanner.next() : "";
        }
    }
}
