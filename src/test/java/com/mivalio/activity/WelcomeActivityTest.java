/*
 * Tests the welcome screen's two ways forward. The booking link opens the in-app browser on an
 * external booking page. The demo button opens the taxi home after a category request made with
 * the user's access token, and back leaves the screen open.
 */
package com.mivalio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.mivalio.R;
import com.mivalio.backend.Users;
import com.mivalio.models.userdata.UserData;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WelcomeActivityTest extends AccountTestBase {

    @Test
    public void theDemoButtonOpensTheHomeAndTheLinkOpensTheBookingPage() {
        Users.User user = signedInUser();
        Intent intent = new Intent(context, WelcomeActivity.class).putExtra(UserData.class.getName(), userDataOf(user));
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();

        tap(activity.findViewById(R.id.tvDemoCallViaCalendly));
        Intent page = nextStarted(activity);
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://calendly.com/login", page.getStringExtra("url_webview"));
        assertEquals("Calendly", page.getStringExtra("header_webview"));

        // Back does not finish this screen.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        tap(activity.findViewById(R.id.btnDemo));
        // The home opens asynchronously, so the test waits until it is queued.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(TaxiHomeActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertEquals(user.accessToken, backend.requests("get_super_categories").get(0).param("access_token"));
    }
}
