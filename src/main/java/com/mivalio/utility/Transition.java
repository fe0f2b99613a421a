package com.mivalio.utility;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.mivalio.R;
import com.mivalio.activity.NLevelWorkFlowActivity;
import com.mivalio.activity.TaxiHomeActivity;

/**
 * Starts and leaves screens with the app's slide animations: forward moves slide in from the
 * right, going back slides in from the left.
 */
public class Transition {

    /**
     * Moves forward to the screen and closes the current one.
     */
    public static void transit(Activity activity, Class<?> targetClass, Bundle bundle) {
        startActivity(activity, targetClass, bundle, true);
    }

    /**
     * Moves forward to the screen; the current one is closed only when finishCurrent is true.
     */
    public static void startActivity(Activity activity, Class<?> targetClass, Bundle bundle, boolean finishCurrent) {
        activity.startActivity(getIntent(activity, targetClass, bundle));
        if (finishCurrent) {
            // Finishing before the animation is set still animates both screens, because both
            // changes happen in the same step.
            activity.finish();
        }
        // Called right after the start and the finish so the slide replaces the default animation
        // for this same transition.
        activity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    public static void transitForResult(Activity activity, Class<?> targetClass, int requestCode, Bundle bundle) {
        transitForResult(activity, targetClass, requestCode, bundle, false);
    }

    /**
     * Starts the screen for a result; with finishCurrent the current screen closes as well, so
     * the result goes to no one.
     */
    public static void transitForResult(Activity activity, Class<?> targetClass, int requestCode, Bundle bundle, boolean finishCurrent) {
        // The request code reaches onActivityResult only while this screen stays open.
        activity.startActivityForResult(getIntent(activity, targetClass, bundle), requestCode);
        if (finishCurrent) {
            activity.finish();
        }
        activity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    /**
     * Closes the current screen, sliding back.
     */
    public static void exit(Activity activity) {
        activity.finish();
        activity.overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    /**
     * Goes back to the given screen, opening it afresh with the bundle, and closes the current one.
     */
    public static void exit(Activity activity, Class<?> targetClass, Bundle bundle) {
        activity.startActivity(getIntent(activity, targetClass, bundle));
        // No flags are set, so whether an existing instance of the target is reused depends on its
        // launch mode.
        activity.finish();
        activity.overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    /**
     * The home screen: the taxi map for a taxi app, the n-level catalogue otherwise.
     */
    public static Class<?> launchHomeActivity() {
        // isTaxiApp reads the vertical through the activity AppManager holds at that moment.
        return Utils.isTaxiApp() ? TaxiHomeActivity.class : NLevelWorkFlowActivity.class;
    }

    /**
     * Opens the home screen as the only screen of a new task, carrying the booking's outcome
     * message in the bundle.
     */
    public static void transitBookingSuccess(Activity activity, Bundle bundle) {
        Intent intent = getIntent(activity, launchHomeActivity(), bundle);
        // CLEAR_TASK works only together with NEW_TASK. Together they remove every screen of the
        // task, the current one included, so no finish call is needed.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        // Slides back so the booking outcome reads as a return home.
        activity.overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    private static Intent getIntent(Activity activity, Class<?> targetClass, Bundle bundle) {
        Intent intent = new Intent(activity, targetClass);
        // With a null bundle the screen starts with no extras.
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        return intent;
    }
}
