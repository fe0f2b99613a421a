package com.mivalio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.mivalio.AppTestBase;
import com.mivalio.R;
import com.mivalio.appdata.AppConfig;
import com.mivalio.appdata.Dependencies;
import com.mivalio.location.LocationUtils;
import com.mivalio.models.BaseModel;
import com.mivalio.models.appConfiguration.Datum;
import com.mivalio.retrofit2.CommonParams;
import com.mivalio.retrofit2.RestClient;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;


/** The account screens' tests: the app holds the backend's configuration and a location, as after the launcher. */
public abstract class AccountTestBase extends AppTestBase {
    /**
     * Set in each test's setup to the Robolectric application, so helpers that use it must run
     * after setup.
     */
    protected Context context;

    /**
     * Each test starts with a saved config and a saved location, so screens that read them when
     * created find both.
     */
    @Before
    public void startAsAfterTheLauncher() throws Exception {
        context = RuntimeEnvironment.getApplication();
        saveConfig();
        // These coordinates match the fix LauncherActivityTest expects the launcher to look up and
        // save.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(12.9716);
        location.setLongitude(77.5946);
        LocationUtils.saveLocation(context, location);
    }

    /** Fetches the backend's app configuration and saves it, as the launcher does. */
    protected Datum saveConfig() throws Exception {
        CommonParams params = new CommonParams.Builder()
                .add("app_version", Dependencies.getAppVersionCode(context))
                .add("app_device_type", Dependencies.getDeviceType(context)).build();
        // execute() runs the call on the test thread. Retrofit's body() is null for a non-2xx
        // answer, so a failed fetch fails on the next line.
        BaseModel answer = RestClient.getApiInterface(context).fetchAppConfig(params.getMap()).execute().body();
        Datum config = answer.toResponseModel(Datum.class);
        AppConfig.saveConfig(context, config);
        AppConfig.setVertical(context, config.getVertical());
        AppConfig.setIsNLevelApp(context, config.getIsNLevel());
        return config;
    }

    /** Waits for the app's message dialog and answers its text. */
    protected static String awaitMessage() {
        // Reads a dialog only once it is showing and holds tvMessage, so a dialog with another
        // layout, or one not yet shown, is not taken.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.tvMessage) != null);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvMessage)).getText().toString();
    }

    /** Taps the action button of the message dialog on screen. */
    protected static void dismissMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btnAction).performClick();
        // Lets the dismissal and any work it posts to the main looper run before the test goes on.
        idleFor(50);
    }

    /**
     * Checks the newest snackbar on the activity, waiting a while for the expected text, then lets it
     * time out: Material keeps a snackbar that waits behind a shown one by a weak reference only, so
     * a garbage collection could lose the next message of the test.
     */
    protected static void assertSnackbar(Activity activity, String expected) {
        // Waits at most 3 s, idling 100 ms per round, which is about 30 checks.
        long end = System.currentTimeMillis() + 3000;
        String text;
        do {
            idleFor(100);
            text = newest(activity.getWindow().getDecorView());
        } while (!expected.equals(text) && System.currentTimeMillis() < end);
        assertEquals(expected, text);
        // 4 s covers Material's long snackbar duration of 2.75 s plus its exit animation, so the
        // check below finds no snackbar left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        assertNull(newest(activity.getWindow().getDecorView()));
    }

    /**
     * Depth-first walk where a later match overwrites an earlier one, so the last snackbar text in
     * child order wins. Answers null when there is none.
     */
    private static String newest(View root) {
        String text = null;
        if (root.getId() == com.google.android.material.R.id.snackbar_text) {
            text = ((TextView) root).getText().toString();
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                String found = newest(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    text = found;
                }
            }
        }
        return text;
    }

    /** The first view of the type under root. */
    protected static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Picks a country in the country picker the activity shows, by searching its name. */
    protected static void pickCountry(FragmentActivity activity, String name) {
        // Lets the fragment transaction that shows the picker commit before it is looked up by
        // tag.
        idleFor(50);
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("COUNTRY_PICKER");
        assertNotNull(picker);
        View root = picker.getDialog().getWindow().getDecorView();
        find(root, EditText.class).setText(name);
        ListView list = find(root, ListView.class);
        for (int position = 0; position < list.getAdapter().getCount(); position++) {
            // The " (" after the name keeps a name from matching a longer one that only begins
            // with it. Every matching row is clicked.
            if (list.getAdapter().getItem(position).toString().startsWith(name + " (")) {
                list.performItemClick(null, position, position);
            }
        }
        idleFor(50);
    }
}
