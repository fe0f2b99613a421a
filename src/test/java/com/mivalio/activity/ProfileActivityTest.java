/*
 * Robolectric tests of the profile screen, reached the way the home's side menu reaches it.
 * `menuItem` builds a `View` whose click calls `SideMenuTransition.sideMenuClick` for a given menu
 * id, with a plain `Activity` as the home. The tests then follow the started intent or the shown
 * dialog. They check the values loaded into the form, the result intent after saving, the
 * password-change link, and that logout clears the token on both the backend and the device before
 * opening `CheckEmailActivity`.
 */
package com.mivalio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mivalio.R;
import com.mivalio.appdata.Dependencies;
import com.mivalio.backend.Users;
import com.mivalio.models.userdata.UserData;
import com.mivalio.utility.SideMenuTransition;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class ProfileActivityTest extends AccountTestBase {

    @Test
    public void theMenuHeaderOpensTheProfileWhichSavesAnEditedNameAndPhoneAndReturnsThem() {
        Users.User user = signedInUser();
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        tap(menuItem(home, R.id.rlFleetImage, userDataOf(user)));
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        // The header opens the profile for a result, with request code 512.
        assertEquals(512, started.requestCode);
        ProfileActivity profile = launch(started.intent);
        assertEquals("Asha", text(profile, R.id.etFirstName));
        assertEquals("Rao", text(profile, R.id.etLastName));
        assertEquals("user@example.com", text(profile, R.id.tvEmail));
        // The dial code and the rest of the number sit in separate fields. On save they are
        // joined, so "+91" and "9123456789" give "+919123456789".
        assertEquals("+91", text(profile, R.id.tvCountryCode));
        assertEquals("9876543210", text(profile, R.id.etPhone));

        ((EditText) profile.findViewById(R.id.etFirstName)).setText("Ashwini");
        ((EditText) profile.findViewById(R.id.etPhone)).setText("9123456789");
        tap(profile.findViewById(R.id.btnSaveProfile));
        // Saving is asynchronous, so the test waits for the screen to finish before reading its
        // result.
        waitFor(profile::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
        UserData updated = (UserData) shadowOf(profile).getResultIntent().getSerializableExtra(UserData.class.getName());
        assertEquals("Ashwini", updated.getData().getVendorDetails().getFirstName());
        assertEquals("+919123456789", updated.getData().getVendorDetails().getPhoneNo());
        // The backend's user record is updated too, not only the returned `UserData`.
        assertEquals("Ashwini", user.firstName);
        assertEquals("+919123456789", user.phoneNo);
    }

    @Test
    public void theProfileOpensThePasswordChange() {
        Users.User user = signedInUser();
        Intent intent = new Intent(context, ProfileActivity.class).putExtra(UserData.class.getName(), userDataOf(user));
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        tap(profile.findViewById(R.id.tvChangePassword));
        assertEquals(ChangePasswordActivity.class.getName(), nextStarted(profile).getComponent().getClassName());
    }

    @Test
    public void logoutAfterConfirmingMakesTheBackendForgetTheTokenClearsTheSessionAndOpensTheEmailScreen() {
        Users.User user = signedInUser();
        String token = user.accessToken;
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        tap(menuItem(home, R.id.ivLogout, userDataOf(user)));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.sure_to_logout), ((TextView) dialog.findViewById(R.id.tvOptionsMessage)).getText().toString());
        // Confirming the dialog's positive button is what starts the logout; nothing is sent
        // before it.
        dialog.findViewById(R.id.btnOptionsPositive).performClick();

        // Logout completes asynchronously; the backend nulls `accessToken` on this user once it is
        // handled.
        waitFor(() -> user.accessToken == null);
        assertEquals(token, backend.requests("logout").get(0).param("access_token"));
        // The old token no longer resolves to any user on the backend.
        assertNull(backend.users.byToken(token));
        // The token saved on the device is emptied to "".
        assertEquals("", Dependencies.getAccessToken(home));
        Intent next = nextStarted(home);
        assertEquals(CheckEmailActivity.class.getName(), next.getComponent().getClassName());
        // Checks that the `FLAG_ACTIVITY_CLEAR_TASK` bit is set in the started intent's flags.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(home.isFinishing());
    }

    /** A side menu entry of the home, handled as the home's menu handles its clicks. */
    private static View menuItem(Activity home, int id, UserData userData) {
        View item = new View(home);
        item.setId(id);
        // Passes 0 as the payment value, unlike `PaymentMethodActivityTest.fromSideMenu`, which
        // computes it from `userData`.
        item.setOnClickListener(v -> SideMenuTransition.sideMenuClick(v, home, userData, 0, null));
        return item;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
