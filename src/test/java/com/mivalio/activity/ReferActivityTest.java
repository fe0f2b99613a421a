/*
 * Exercises the refer-and-earn screen opened from the side menu: showing the referral code,
 * copying it, and sharing it through specific apps or the generic share sheet. Setup signs in,
 * saves the app config and stores the user info so the screen can read it. fromSideMenu and text
 * come from PaymentMethodActivityTest.
 */
package com.mivalio.activity;

import static com.mivalio.activity.PaymentMethodActivityTest.fromSideMenu;
import static com.mivalio.activity.PaymentMethodActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivalio.AppTestBase;
import com.mivalio.R;
import com.mivalio.appdata.Dependencies;
import com.mivalio.backend.Users;
import com.mivalio.models.userdata.UserData;
import com.mivalio.utility.Utils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

public class ReferActivityTest extends AppTestBase {
    private UserData userData;

    @Before
    public void signIn() {
        Users.User user = signedInUser();
        saveAppConfig();
        userData = userDataOf(user);
        // A bare Activity is built only to pass as the first argument to saveUserInfo.
        Utils.saveUserInfo(Robolectric.buildActivity(Activity.class).setup().get(), userData);
    }

    private static String snackbar(Activity activity) {
        // Idles the main looper for one second so a pending snackbar gets shown. If none is shown,
        // findViewById returns null and the cast call throws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return ((TextView) activity.getWindow().getDecorView()
                .findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
    }

    private static String shared(Intent intent) {
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void showsTheCodeAndSharesIt() {
        ReferActivity refer = fromSideMenu(R.id.tvReferalAndEarn, userData);
        // The code, message and image come from the saved user data and app config, not from a
        // request made by the screen.
        assertEquals("REF1001", text(refer, R.id.tvReferalCode));
        assertEquals("Share your code REF1001 with friends: they get a ride credit and so do you.", text(refer, R.id.tvReferMessage));
        // getCreatedFromResId checks which drawable resource the image was loaded from.
        assertEquals(R.drawable.ic_refer, shadowOf(((ImageView) refer.findViewById(R.id.ivReferImage)).getDrawable()).getCreatedFromResId());

        tap(refer.findViewById(R.id.tvReferalCode));
        // Tapping the code copies it to the clipboard as the first clip item and confirms this
        // with a snackbar.
        ClipboardManager clipboard = (ClipboardManager) refer.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("REF1001", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Referral code copied", snackbar(refer));

        String message = "Ride with Mivalio: sign up with my code REF1001 and get a ride credit.";
        tap(refer.findViewById(R.id.ibTwitter));
        // The Twitter and WhatsApp buttons start intents aimed at those app packages, and both
        // carry the same message text.
        Intent twitter = nextStarted(refer);
        assertEquals("com.twitter.android", twitter.getPackage());
        assertEquals(message, shared(twitter));
        tap(refer.findViewById(R.id.ibWhatsapp));
        Intent whatsapp = nextStarted(refer);
        assertEquals("com.whatsapp", whatsapp.getPackage());
        assertEquals(message, shared(whatsapp));
        tap(refer.findViewById(R.id.ibFacebook));
        // The Facebook intent nests the share intent under EXTRA_INTENT, and its text is worded
        // differently and ends with a link.
        Intent facebook = nextStarted(refer).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Ride with Mivalio and get a ride credit with my code REF1001.\nhttps://referral.example/", shared(facebook));
        tap(refer.findViewById(R.id.ibMore));
        // The last button sends the shared message as a plain text/plain ACTION_SEND with no
        // package, so any app can take it.
        Intent other = nextStarted(refer);
        assertEquals(Intent.ACTION_SEND, other.getAction());
        assertEquals("text/plain", other.getType());
        assertEquals(message, shared(other));
    }

    @Test
    public void withoutACodeTheDirectSharesAreRefused() {
        // The referral code is blanked before the screen opens.
        Dependencies.saveReferralCode(RuntimeEnvironment.getApplication(), "");
        ReferActivity refer = fromSideMenu(R.id.tvReferalAndEarn, userData);
        for (int button : new int[]{R.id.ibTwitter, R.id.ibWhatsapp, R.id.ibFacebook}) {
            tap(refer.findViewById(button));
            // Each direct-share button starts nothing and shows the same refusal snackbar.
            assertNull(nextStarted(refer));
            assertEquals("Sorry, you don't have a referral code", snackbar(refer));
        }
    }
}
