package com.mivalio.structure;

import android.app.Activity;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.hippo.HippoConfig;
import com.mivalio.R;
import com.mivalio.appdata.Dependencies;
import com.mivalio.utility.CommonAPIUtils;

/**
 * Base of the app's screens. mActivity is this screen, set in onCreate before the subclass body
 * runs; TAG is the subclass's simple name.
 */
public class BaseActivity extends AppCompatActivity {
    /**
     * getClass() gives the runtime subclass, so each screen logs under its own name.
     */
    public final String TAG = getClass().getSimpleName();
    public Activity mActivity;
    /**
     * Needed only for hitOnBoardingApi; the other CommonAPIUtils helpers are static.
     */
    public final CommonAPIUtils commonAPIUtils = new CommonAPIUtils();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
    }

    /**
     * When the app was opened from a support chat notification (its extras, kept by the launcher,
     * carry a channel_id), opens the support conversations once; the extras are then dropped so
     * the next screen does not open them again.
     */
    public void hippoNotificationHandle() {
        Bundle hippoBundle = Dependencies.getHippoBundle();
        if (hippoBundle != null && hippoBundle.containsKey("channel_id")) {
            // Cleared before showing, so a later call, even from the screen it opens, finds
            // nothing.
            Dependencies.setHippoBundle(null);
            HippoConfig.getInstance().showConversations(mActivity, getString(R.string.support));
        }
    }
}
