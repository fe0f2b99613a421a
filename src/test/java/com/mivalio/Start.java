package com.mivalio;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import com.mivalio.activity.LauncherActivity;
import com.mivalio.service.AddressFetchService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start: runs the app from a fresh install with location permission granted against the
 * backend stand-in, follows each screen it opens, prints its name and saves a screenshot of it
 * under target/screens/. It ends when a screen opens no other one (it waits for the user).
 * Run with: mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class Start extends AppTestBase {
    private static final long SCREEN_WAIT_MS = 8_000;
    private static final int MAX_SCREENS = 20;
    private static final File SCREENS = new File("target/screens");

    @Test
    public void start() throws IOException {
        Application application = RuntimeEnvironment.getApplication();
        // Permissions are granted before the launcher is built, so its location checks pass from
        // the start.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        SCREENS.mkdirs();
        System.out.println("Backend stand-in at " + backend.url());
        Activity activity = Robolectric.buildActivity(LauncherActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // Only the launcher starts this service, so it is taken once, before the loop.
        startAddressService(activity);
        // MAX_SCREENS bounds screens that keep opening one another.
        for (int screen = 1; activity != null && screen <= MAX_SCREENS; screen++) {
            System.out.println("Screen " + screen + ": " + activity.getClass().getName());
            // The wait comes before the screenshot, so the screen is settled when saved.
            Intent next = awaitNextActivity(activity);
            save(activity, screen);
            // The next screen is launched only after this one is saved.
            activity = next == null ? null : launch(next);
        }
        System.out.println("Screenshots in " + SCREENS.getAbsolutePath());
    }

    /** Runs the address service the launcher asked for, as the system would, and gives it a fix. */
    private static void startAddressService(Activity activity) {
        Intent service = shadowOf(activity).getNextStartedService();
        if (service == null) {
            return;
        }
        // startCommand(0, 1) passes no flags and start id 1.
        Robolectric.buildService(AddressFetchService.class, service).create().startCommand(0, 1);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(12.9716);
        fix.setLongitude(77.5946);
        fix.setTime(System.currentTimeMillis());
        LocationManager locationManager = activity.getSystemService(LocationManager.class);
        // The idle comes first, so the service has registered for updates before the fix arrives.
        idleFor(200);
        shadowOf(locationManager).simulateLocation(fix);
    }

    /** The next activity that this one starts within SCREEN_WAIT_MS, else null; the screen is settled. */
    private static Intent awaitNextActivity(Activity activity) {
        long end = System.currentTimeMillis() + SCREEN_WAIT_MS;
        while (System.currentTimeMillis() < end) {
            idleFor(100);
            Intent next = nextStarted(activity);
            if (next != null && next.getComponent() != null) {
                return next;
            }
        }
        return null;
    }

    private static void save(Activity activity, int screen) throws IOException {
        View decor = activity.getWindow().getDecorView();
        // The decor view must be laid out; createBitmap throws on a width or height of 0.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Two-digit numbering keeps the files in screen order, for example
        // "03-LauncherActivity.png".
        File file = new File(SCREENS, String.format("%02d-%s.png", screen, activity.getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  saved " + file.getPath());
    }
}
