/*
 * Runs the side navigation drawer. sideMenuClick routes a tapped view to a screen launch, a dialog
 * or a drawer close. setSliderUI fills the drawer's labels, name and picture, and shows or hides
 * items from the AppConfig flags and the user's data. Each launch helper stores the UserData in a
 * Bundle under the UserData class name and passes it to Transition, so the target activities must
 * read it under that key. setItemMargins runs last from setSliderUI and builds an ordered list of
 * items from similar flag checks, then pads each one by its position in that list.
 */
package com.mivalio.utility;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.hippo.HippoConfig;
import com.mivalio.R;
import com.mivalio.activity.AllTasksActivity;
import com.mivalio.activity.CustomerWalletActivity;
import com.mivalio.activity.PaymentMethodActivity;
import com.mivalio.activity.ProfileActivity;
import com.mivalio.activity.ReferActivity;
import com.mivalio.appdata.AppConfig;
import com.mivalio.appdata.AppManager;
import com.mivalio.appdata.Constants;
import com.mivalio.appdata.Dependencies;
import com.mivalio.appdata.Keys;
import com.mivalio.dialog.AlertDialog;
import com.mivalio.dialog.OptionsDialog;
import com.mivalio.models.appConfiguration.Datum;
import com.mivalio.models.paymentMethodData.PaymentMethods;
import com.mivalio.models.userdata.UserData;
import com.mivalio.models.userdata.VendorDetails;

import java.util.ArrayList;

public class SideMenuTransition implements Keys.Extras {
    /**
     * Called with the current Activity, the user data, the payment value and the drawer. When
     * Utils.preventMultipleClicks returns false, the whole switch is skipped and the tap does
     * nothing. The same params Bundle serves whichever branch logs a Firebase event, and each
     * branch puts the same string as ITEM_ID that it uses as the event name. Ids that match no
     * case fall through with no effect.
     */
    public static void sideMenuClick(View v, Activity mActivity, UserData userData, long valuePayment, DrawerLayout drawerLayout) {
        Bundle params = new Bundle();
        if (Utils.preventMultipleClicks()) {
            switch (v.getId()) {
                // The close icon and the Home item only close the drawer from its start edge; no
                // screen is launched.
                case R.id.ivCloseSideMenu:
                case R.id.tvSliderHome:
                    drawerLayout.closeDrawer(GravityCompat.START);
                    break;
                case R.id.tvAllOrders:
                    // The offline check runs before the analytics event and the launch, so an
                    // offline tap logs nothing and only shows the alert; return leaves the method
                    // without reaching break.
                    if (!Utils.internetCheck(mActivity)) {
                        new AlertDialog.Builder(mActivity).message(mActivity.getString(R.string.no_internet_try_again)).build().show();
                        return;
                    }
                    //FireBase Event
                    params.putString(FirebaseAnalytics.Param.ITEM_ID, "side_menu_all_tasks");
                    Dependencies.mFirebaseAnalytics.logEvent("side_menu_all_tasks", params);
                    allOrderTransition(mActivity, userData);
                    break;
                case R.id.tvPaymentMethod:
                    if (!Utils.internetCheck(mActivity)) {
                        new AlertDialog.Builder(mActivity).message(mActivity.getString(R.string.no_internet_try_again)).build().show();
                        return;
                    }
                    //FireBase Event
                    params.putString(FirebaseAnalytics.Param.ITEM_ID, "side_menu_payments");
                    Dependencies.mFirebaseAnalytics.logEvent("side_menu_payments", params);
                    paymentMethodTransition(mActivity, userData, valuePayment);
                    break;
                case R.id.tvReferalAndEarn:
                    // Unlike the tasks, payment and support items, refer-and-earn and wallet skip
                    // the internet check, and here the screen starts before the event is logged.
                    referAndEarnTransition(mActivity, userData);
                    //FireBase Event
                    params.putString(FirebaseAnalytics.Param.ITEM_ID, "side_menu_refer_and_earn");
                    Dependencies.mFirebaseAnalytics.logEvent("side_menu_refer_and_earn", params);
                    break;
                case R.id.tvWallet:
                    // No analytics event is logged for the wallet item.
                    walletTransition(mActivity, userData, valuePayment);
                    break;
                case R.id.llHippoChat:
                    if (!Utils.internetCheck(mActivity)) {
                        new AlertDialog.Builder(mActivity).message(mActivity.getString(R.string.no_internet_try_again)).build().show();
                        return;
                    }
                    // Opens the conversations screen from HippoConfig's singleton, passing the
                    // localized support string.
                    HippoConfig.getInstance().showConversations(mActivity, mActivity.getString(R.string.support));
                    break;
                case R.id.ivLogout:
                    // Logout is not done here directly; it waits for the user to confirm in a
                    // dialog.
                    logout(mActivity);
                    break;
                // This id comes from the com.customer.fastfasta R class, not com.mivalio.R
                // like the other cases.
                case com.customer.fastfasta.R.id.rlFleetImage:
                    // A guest tap is consumed silently, with no event and no profile screen;
                    // setSliderUI also disables this view for guests.
                    if (!Dependencies.isGuestLogin(mActivity)) {
                        //FireBase Event
                        params.putString(FirebaseAnalytics.Param.ITEM_ID, "side_menu_profile");
                        Dependencies.mFirebaseAnalytics.logEvent("side_menu_profile", params);
                        profileTransition(mActivity, userData);
                    }
                    break;
            }
        }
    }

    /**
     * Only the positive action calls AppManager.logoutCallback. The negative action is empty, so
     * the session stays as it was. Neither callback uses requestCode or data.
     */
    private static void logout(Activity mActivity) {
        OptionsDialog dialog = new OptionsDialog.Builder(mActivity)
                .message(R.string.sure_to_logout)
                .listener(new OptionsDialog.Listener() {
                    @Override
                    public void performPositiveAction(int requestCode, Bundle data) {
                        AppManager.getInstance().logoutCallback(mActivity);
                    }

                    @Override
                    public void performNegativeAction(int requestCode, Bundle data) {
                    }
                }).build();
        dialog.show();
    }

    private static void referAndEarnTransition(Activity activity, UserData userData) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(UserData.class.getName(), userData);
        Transition.startActivity(activity, ReferActivity.class, bundle, false);
    }

    /**
     * Function to start {@link ProfileActivity}
     */
    private static void profileTransition(Activity mActivity, UserData userData) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(UserData.class.getName(), userData);
        // Unlike the other launches, this goes through transitForResult with request code 512;
        // code that handles the returned result has to match that number.
        Transition.transitForResult(mActivity, ProfileActivity.class, 512, bundle, false);
    }

    private static void currentOrderTransition(Activity mActivity, UserData userData) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(UserData.class.getName(), userData);
    }

    private static void allOrderTransition(Activity mActivity, UserData userData) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(UserData.class.getName(), userData);
        Transition.startActivity(mActivity, AllTasksActivity.class, bundle, false);
    }

    /**
     * The wallet and payment-method screens receive the same three extras: the user data, a
     * freshly constructed PaymentMethods under "payment_method_data", and the payment value under
     * "VALUE_PAYMENT". The receiving activities must read those exact keys.
     */
    private static void walletTransition(Activity mActivity, UserData userData, long valuePayment) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(UserData.class.getName(), userData);
        bundle.putParcelable("payment_method_data", new PaymentMethods());
        bundle.putLong("VALUE_PAYMENT", valuePayment);
        Transition.startActivity(mActivity, CustomerWalletActivity.class, bundle, false);
    }

    private static void paymentMethodTransition(Activity mActivity, UserData userData, long valuePayment) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(UserData.class.getName(), userData);
        bundle.putParcelable("payment_method_data", new PaymentMethods());
        bundle.putLong("VALUE_PAYMENT", valuePayment);
        Transition.startActivity(mActivity, PaymentMethodActivity.class, bundle, false);
    }


    /**
     * Must run after the activity's layout with the drawer is set, because every view is looked up
     * by id on mActivity. userData.getData().getVendorDetails() and the config Datum are used
     * without null checks.
     */
    public static void setSliderUI(Activity mActivity, UserData userData) {
        Datum datum = AppConfig.getConfig(mActivity);
        VendorDetails user = userData.getData().getVendorDetails();
        TextView tvAllOrders = mActivity.findViewById(R.id.tvAllOrders);
        // String.replace swaps each occurrence of the task_en text inside tasks_en for the name
        // from Utils.getCallTaskAs. If tasks_en does not contain that text, the label shows
        // unchanged.
        tvAllOrders.setText(mActivity.getString(R.string.tasks_en).replace(mActivity.getString(R.string.task_en), Utils.getCallTaskAs(userData, true, true)));
        TextView tvSliderName = mActivity.findViewById(R.id.slider_tv_name);
        // First and last name are joined by one space; String.format prints a null part as the
        // text "null".
        tvSliderName.setText(String.format("%s %s", user.getFirstName(), user.getLastName()));

        // Guests still see the profile header, but it is disabled so it gets no clicks.
        if (Dependencies.isGuestLogin(mActivity))
            mActivity.findViewById(com.customer.fastfasta.R.id.rlFleetImage).setEnabled(false);

        // The header is hidden in the showcase build. The wallet flag is an int compared with 1,
        // while the referral and chat flags are booleans.
        mActivity.findViewById(com.customer.fastfasta.R.id.rlFleetImage).setVisibility(Dependencies.isShowCaseApp() ? View.GONE : View.VISIBLE);
        mActivity.findViewById(R.id.tvReferalAndEarn).setVisibility(datum.getIsReferralRequired() ? View.VISIBLE : View.GONE);
        mActivity.findViewById(R.id.llHippoChat).setVisibility(datum.getIsHippoChatEnabled() ? View.VISIBLE : View.GONE);
        mActivity.findViewById(R.id.tvWallet).setVisibility(datum.getIsCustomer_wallet() == 1 ? View.VISIBLE : View.GONE);
        final ImageView ivProfile = mActivity.findViewById(com.customer.fastfasta.R.id.ivCustomerImage);
        ImageView appIcon = mActivity.findViewById(R.id.ivAppIcon);
        LinearLayout llMenuItem = mActivity.findViewById(R.id.llMenuItem);

        appIcon.setImageResource(R.mipmap.ic_launcher);
        // The profile picture loads only when a vendor image is set. Glide shows the placeholder
        // while loading, circle-crops the bitmap and keeps the transformed resource in its disk
        // cache.
        if (user.getVendorImage() != null) {
            Glide.with(mActivity)
                    .asBitmap()
                    .apply(new RequestOptions()
                            .fitCenter()
                            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                            .placeholder(R.drawable.ic_profile_placeholder)
                            .circleCrop())
                    .load(user.getVendorImage()).into(new BitmapImageViewTarget(ivProfile) {
                @Override
                protected void setResource(Bitmap resource) {
                    ivProfile.setImageBitmap(resource);
                }
            });
        }
        ImageView vViewImage = mActivity.findViewById(R.id.vViewImage);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // vViewImage gets half the display width in pixels and the full parent height; on a
        // 1080-pixel-wide display it becomes 540 wide. These RelativeLayout params replace its old
        // ones, so its parent is expected to be a RelativeLayout.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(displaymetrics.widthPixels / 2, RelativeLayout.LayoutParams.MATCH_PARENT);
        vViewImage.setLayoutParams(params);

        setItemMargins(mActivity, datum, userData);
    }


    /**
     * Builds the drawer rows in display order, then pads them by list position through
     * ViewUtils.setPadding. Home and the tasks item are always added and at most four optional
     * rows can join, so the size is 2 to 6 and every branch below is reachable.
     */
    private static void setItemMargins(Activity mActivity, Datum datum, UserData userData) {
        ArrayList<View> viewArrayList = new ArrayList<>();
        viewArrayList.add(mActivity.findViewById(R.id.tvSliderHome));
        long value = Utils.getValuePayment(userData);
        // The payment item counts only when the payment value is non-zero and either promos are
        // enabled or the value differs from the cash constant. A value of 0 never adds it; cash
        // adds it only with promos on.
        if (value != 0 && (AppConfig.getConfig(mActivity).getIsPromoRequired() || value != Constants.PaymentValues.CASH)) {
            viewArrayList.add(mActivity.findViewById(R.id.tvPaymentMethod));
        }
        viewArrayList.add(mActivity.findViewById(R.id.tvAllOrders));
        if (datum.getIsCustomer_wallet() == 1) {
            viewArrayList.add(mActivity.findViewById(R.id.tvWallet));
        }

        if (datum.getIsHippoChatEnabled()) {
            viewArrayList.add(mActivity.findViewById(R.id.llHippoChat));
        }

        if (datum.getIsReferralRequired()) {
            viewArrayList.add(mActivity.findViewById(R.id.tvReferalAndEarn));
        }

        // With two rows both get 15 as the first padding value. From three rows up, the first and
        // last rows get 0.
        if (viewArrayList.size() == 2) {
            ViewUtils.setPadding(viewArrayList.get(0), 15, 15, 0, 15);
            ViewUtils.setPadding(viewArrayList.get(1), 15, 15, 0, 15);
        } else if (viewArrayList.size() == 3) {
            ViewUtils.setPadding(viewArrayList.get(0), 0, 15, 0, 15);
            ViewUtils.setPadding(viewArrayList.get(1), 15, 15, 0, 15);
            ViewUtils.setPadding(viewArrayList.get(2), 0, 15, 0, 15);
        } else if (viewArrayList.size() == 4) {
            ViewUtils.setPadding(viewArrayList.get(0), 0, 15, 0, 15);
            ViewUtils.setPadding(viewArrayList.get(1), 15, 15, 0, 15);
            ViewUtils.setPadding(viewArrayList.get(2), 15, 15, 0, 15);
            ViewUtils.setPadding(viewArrayList.get(3), 0, 15, 0, 15);
        } else if (viewArrayList.size() == 5) {


            // With five or six rows, the rows next to the ends get 15 and the rows further inside
            // get 20.
            ViewUtils.setPadding(viewArrayList.get(0), 0, 15, 0, 15);
            ViewUtils.setPadding(viewArrayList.get(1), 15, 15, 0, 15);
            ViewUtils.setPadding(viewArrayList.get(2), 20, 15, 0, 15);
            ViewUtils.setPadding(viewArrayList.get(3), 15, 15, 0, 15);
            ViewUtils.setPadding(viewArrayList.get(4), 0, 15, 0, 15);


        } else if (viewArrayList.size() == 6) {
            ViewUtils.setPadding(viewArrayList.get(0), 0, 15, 0, 15);
            ViewUtils.setPadding(viewArrayList.get(1), 15, 15, 0, 15);
            ViewUtils.setPadding(viewArrayList.get(2), 20, 15, 0, 15);
            ViewUtils.setPadding(viewArrayList.get(3), 20, 15, 0, 15);
            ViewUtils.setPadding(viewArrayList.get(4), 15, 15, 0, 15);
            ViewUtils.setPadding(viewArrayList.get(5), 0, 15, 0, 15);
        }
    }
}
