/*
 * Shows one level of a category tree held in nLevelWorkFlowData, together with a product list, a
 * cart total, an optional map and location tracking. newInstance stores the user data, the tree,
 * the level index and the parent ids in the arguments, and onCreate reads them back. showData
 * lists categories when the level has at least one non-dummy category under the parents; otherwise
 * it requests page 1 of products. getProducts sends product page requests using a pageNumber that
 * the scroll listener raises and a refresh resets to 1. The filter location feeds both the product
 * query and checkout, and a LocationFetcher started here fills it in when none is saved.
 */
package com.mivalio.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.mivalio.R;
import com.mivalio.activity.MakePaymentActivity;
import com.mivalio.activity.NLevelWorkFlowActivity;
import com.mivalio.adapters.NLevelProductsAdapter;
import com.mivalio.adapters.NLevelWorkFlowAdapter;
import com.mivalio.appdata.AppConfig;
import com.mivalio.appdata.AppManager;
import com.mivalio.appdata.Constants;
import com.mivalio.appdata.Dependencies;
import com.mivalio.fragment.BaseFragment;
import com.mivalio.location.LocationAccess;
import com.mivalio.location.LocationFetcher;
import com.mivalio.location.LocationUtils;
import com.mivalio.models.NLevelWorkFlowModel.Datum;
import com.mivalio.models.NLevelWorkFlowModel.NLevelWorkFlowData;
import com.mivalio.models.ProductCatalogueData.ProductCatalogueData;
import com.mivalio.models.userdata.UserData;
import com.mivalio.models.userdata.VendorDetails;
import com.mivalio.retrofit2.CommonParams;
import com.mivalio.retrofit2.RestClient;
import com.mivalio.utility.CommonAPIUtils;
import com.mivalio.utility.DateUtils;
import com.mivalio.utility.Transition;
import com.mivalio.utility.UIManager;
import com.mivalio.utility.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * One level of the catalogue: the categories under the chosen parent, or, when the parent has no
 * categories below it, its products loaded page by page, with the cart total at the bottom; a tap
 * on the total opens the checkout.
 * <p>
 * The state that NLevelWorkFlowResponseResolver fills in is package-private: the activity starts
 * and refreshes this fragment from inside apply blocks, where its own user data, level and parent
 * ids must be the ones passed.
 */
public class NLevelWorkFlowFragment extends BaseFragment {
    /**
     * Request code matched in onRequestPermissionsResult to restart location fetching once access
     * is granted.
     */
    private static final int LOCATION_PERMISSION_REQUEST = 1;

    UserData userData;
    NLevelWorkFlowData nLevelWorkFlowData;
    /**
     * Index into nLevelWorkFlowData's list of levels; at 0 all categories are shown without a
     * parent filter.
     */
    int categoryLevel;
    /**
     * Parent category ids for this level: all of them filter the categories, and only the first is
     * sent with product requests.
     */
    ArrayList<Integer> parentId;
    /**
     * Set only when the host is an NLevelWorkFlowActivity; refreshing a category level goes
     * through it.
     */
    NLevelWorkFlowActivity mNLevelActivity;

    ProductCatalogueData productCatalogueData;
    NLevelProductsAdapter nLevelProductsAdapter;
    /**
     * 1-based page of products to request; -1 stops the scroll listener from asking for more.
     */
    int pageNumber = 1;
    /**
     * True from the moment a product request starts; the scroll listener requests nothing while it
     * is set.
     */
    boolean loading;
    boolean isSingleSelection;

    SwipeRefreshLayout swipeRefreshLayout;
    RecyclerView rvNLevelWorkFlowList;
    View rlNLevelWorkFlowLoader;
    View rlTotalQuantity;
    View rlNoProduct;
    private View flNLevelMap;
    private TextView tvTotalQuantity;
    private TextView tvTotalPrice;

    private LocationFetcher locationFetcher;
    private GoogleMap googleMap;
    /**
     * On the map level the location fetcher keeps running after the first fix, so the map can
     * follow the device.
     */
    private boolean isMapLevel;

    /**
     * Fires on every scroll step, so the loading flag is what keeps a single reach of the bottom
     * from sending several requests; canScrollVertically(1) is false once the list cannot move
     * further down.
     */
    private final RecyclerView.OnScrollListener pagingListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            if (!loading && pageNumber != -1 && !recyclerView.canScrollVertically(1)) {
                pageNumber++;
                getProducts();
            }
        }
    };

    /**
     * Sets what this fragment shows; called before it is attached.
     */
    public void newInstance(UserData userData, NLevelWorkFlowData nLevelWorkFlowData, int categoryLevel, ArrayList<Integer> parentId) {
        // Kept in the arguments so the fragment can rebuild its state when recreated; the models
        // must be Serializable.
        Bundle arguments = new Bundle();
        arguments.putSerializable(UserData.class.getName(), userData);
        arguments.putSerializable(NLevelWorkFlowData.class.getName(), nLevelWorkFlowData);
        arguments.putInt("category_level", categoryLevel);
        arguments.putIntegerArrayList("parent_id", parentId);
        setArguments(arguments);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = requireArguments();
        userData = (UserData) arguments.getSerializable(UserData.class.getName());
        nLevelWorkFlowData = (NLevelWorkFlowData) arguments.getSerializable(NLevelWorkFlowData.class.getName());
        categoryLevel = arguments.getInt("category_level");
        parentId = arguments.getIntegerArrayList("parent_id");
        // Checked with instanceof, so any other host leaves mNLevelActivity null instead of
        // failing here.
        if (getActivity() instanceof NLevelWorkFlowActivity) {
            mNLevelActivity = (NLevelWorkFlowActivity) getActivity();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.screen_nlevel_catalogue, container, false);
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        rvNLevelWorkFlowList = view.findViewById(R.id.rvNLevelWorkFlowList);
        rlNLevelWorkFlowLoader = view.findViewById(R.id.rlNLevelWorkFlowLoader);
        rlTotalQuantity = view.findViewById(R.id.rlTotalQuantity);
        rlNoProduct = view.findViewById(R.id.rlNoProduct);
        flNLevelMap = view.findViewById(R.id.flNLevelMap);
        tvTotalQuantity = view.findViewById(R.id.tvTotalQuantity);
        tvTotalPrice = view.findViewById(R.id.tvTotalPrice);
        rlTotalQuantity.setOnClickListener(v -> {
            if (Utils.preventMultipleClicks()) {
                openCheckout();
            }
        });
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A category level is refreshed through the activity, which reloads by location; a
                // product level restarts from page 1 here.
                if (hasCategories()) {
                    mNLevelActivity.refreshProductByLocation(false);
                } else {
                    pageNumber = 1;
                    getProducts();
                }
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showData();
        // Location tracking starts here only when no filter location is saved yet, since the
        // product query and checkout both read it.
        if (LocationUtils.getFilterLocation(getActivity()) == null) {
            startLocationFetcher();
        }
    }

    /**
     * The categories of this level when there are any, otherwise the first page of products.
     */
    private void showData() {
        if (hasCategories()) {
            swipeRefreshLayout.setRefreshing(false);
            // Categories arrive in one piece, so the empty state, the paging loader and the paging
            // listener are all removed.
            Utils.setVisibility(View.GONE, rlNoProduct, rlNLevelWorkFlowLoader);
            rvNLevelWorkFlowList.setVisibility(View.VISIBLE);
            rvNLevelWorkFlowList.removeOnScrollListener(pagingListener);
            // Grid or list follows the layout type of this level's first category.
            rvNLevelWorkFlowList.setLayoutManager(getLayoutType(false) == Constants.NLevelLayoutType.GRID_LAYOUT.layoutValue
                    ? new GridLayoutManager(getActivity(), UIManager.gridColumns)
                    : new LinearLayoutManager(getActivity()));
            rvNLevelWorkFlowList.setAdapter(new NLevelWorkFlowAdapter(getActivity(), userData, nLevelWorkFlowData, categoryLevel, parentId));
            // setTotalQuantity still hides the cart bar when the cart is empty.
            setTotalQuantity(true);
        } else {
            pageNumber = 1;
            getProducts();
        }
    }

    /**
     * Collects this level's categories: all of them at level 0 or when no parent ids are set,
     * otherwise only those whose parent is in parentId. A missing tree, or a level index past the
     * last level, gives an empty list. At level 2 with parentId [7], only entries whose parent
     * category id is 7 are kept.
     */
    private List<Datum> getLevelCategories() {
        List<Datum> categories = new ArrayList<>();
        if (nLevelWorkFlowData == null || categoryLevel >= nLevelWorkFlowData.getData().size()) {
            return categories;
        }
        for (Datum datum : nLevelWorkFlowData.getData().get(categoryLevel)) {
            if (categoryLevel == 0 || Utils.isEmpty(parentId) || parentId.contains(datum.getParentCategoryId())) {
                categories.add(datum);
            }
        }
        return categories;
    }

    /**
     * A level counts as having categories only if some entry has isDummy equal to 0; entries that
     * are dummies or have a null isDummy do not count, and the level then falls through to
     * products.
     */
    private boolean hasCategories() {
        for (Datum datum : getLevelCategories()) {
            if (datum.getIsDummy() != null && datum.getIsDummy() == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Requests the current page of the parent category's products around the filter location;
     * NLevelWorkFlowResponseResolver shows them.
     */
    private void getProducts() {
        // Set before the request goes out, so the scroll listener stays quiet until the flag is
        // cleared again.
        loading = true;
        // Later pages show the bottom loader; page 1 shows the pull-to-refresh spinner instead.
        if (pageNumber > 1) {
            rlNLevelWorkFlowLoader.setVisibility(View.VISIBLE);
        } else {
            swipeRefreshLayout.setRefreshing(true);
        }
        Activity activity = requireActivity();
        // The form id comes from the first form setting, so the user data must hold at least one.
        CommonParams.Builder builder = CommonAPIUtils.getUserParams(activity, userData)
                .add("form_id", userData.getData().getFormSettings().get(0).getFormId())
                .add("page_no", pageNumber);
        if (!Utils.isEmpty(parentId)) {
            // Only the first parent id is sent, even when this level was reached with several.
            builder.add("parent_category_id", parentId.get(0));
        }
        Location filterLocation = LocationUtils.getFilterLocation(activity);
        if (filterLocation != null) {
            builder.add("latitude", filterLocation.getLatitude())
                    .add("longitude", filterLocation.getLongitude());
        }
        // The reply is handled by NLevelWorkFlowResponseResolver, which receives this fragment and
        // the activity.
        RestClient.getApiInterface(activity).getProductsForCategory(builder.build().getMap())
                .enqueue(new NLevelWorkFlowResponseResolver(this, false, activity, false, false));
    }

    /**
     * The layout of the loaded products, or of this level's categories.
     */
    int getLayoutType(boolean isProduct) {
        if (isProduct) {
            if (productCatalogueData != null && !Utils.isEmpty(productCatalogueData.getData())) {
                return productCatalogueData.getData().get(0).getLayoutType();
            }
        } else {
            List<Datum> categories = getLevelCategories();
            if (!categories.isEmpty()) {
                return categories.get(0).getLayoutType();
            }
        }
        // With nothing loaded in either case, the list layout is returned.
        return Constants.NLevelLayoutType.LIST_LAYOUT.layoutValue;
    }

    /**
     * The map level: a map of the filter location above a single-choice strip of products.
     */
    void setMapLevelUI(boolean isMapLevel) {
        this.isMapLevel = isMapLevel;
        // The map level also switches the list to single selection.
        isSingleSelection = isMapLevel;
        flNLevelMap.setVisibility(isMapLevel ? View.VISIBLE : View.GONE);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) swipeRefreshLayout.getLayoutParams();
        // Off the map level, height 0 with weight 1 makes the list take all the remaining height;
        // on it the list keeps only the height its content needs.
        params.height = isMapLevel ? ViewGroup.LayoutParams.WRAP_CONTENT : 0;
        params.weight = isMapLevel ? 0 : 1;
        swipeRefreshLayout.setLayoutParams(params);
        if (!isMapLevel) {
            return;
        }
        rvNLevelWorkFlowList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        // The map fragment is added only once; later calls reuse it and only restart location
        // fetching.
        if (getChildFragmentManager().findFragmentById(R.id.flNLevelMap) == null) {
            SupportMapFragment mapFragment = new SupportMapFragment();
            // commitNow attaches the fragment at once, so getMapAsync can be called on it straight
            // away.
            getChildFragmentManager().beginTransaction().replace(R.id.flNLevelMap, mapFragment).commitNow();
            mapFragment.getMapAsync(map -> {
                googleMap = map;
                // The camera opens at zoom 14 on the filter location, or on the last saved device
                // location when no filter location is set.
                Location location = LocationUtils.getFilterLocation(getActivity());
                if (location == null) {
                    location = LocationUtils.getLastLocation(getActivity());
                }
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 14f));
            });
        }
        startLocationFetcher();
    }

    /**
     * Loads the next page when the list is scrolled to its end.
     */
    void setListeners() {
        // Removed first, so repeated calls never register the listener twice.
        rvNLevelWorkFlowList.removeOnScrollListener(pagingListener);
        rvNLevelWorkFlowList.addOnScrollListener(pagingListener);
    }

    /**
     * Shows the number of units in the cart and their total, while the cart is not empty.
     */
    public void setTotalQuantity(boolean isVisible) {
        int cartSize = Dependencies.getCartSize();
        rlTotalQuantity.setVisibility(isVisible && cartSize > 0 ? View.VISIBLE : View.GONE);
        tvTotalQuantity.setText(getString(R.string.nlevel_cart_items, cartSize));
        // Currency code followed by the subtotal with two decimals in the default locale: code
        // "USD" and 12.5 give "USD12.50".
        tvTotalPrice.setText(String.format(Locale.getDefault(), "%s%.2f", Utils.getCurrencyCode(), Dependencies.getProductListSubtotal()));
    }

    /**
     * Opens the checkout for the cart, as the taxi home opens it for a ride: the order is delivered
     * now to the filter location and address, to the user, and lists the cart's products.
     */
    private void openCheckout() {
        Activity activity = requireActivity();
        Location filterLocation = LocationUtils.getFilterLocation(activity);
        VendorDetails vendorDetails = userData.getData().getVendorDetails();
        // Builds the task request for checkout without sending it; its parameter map goes to
        // MakePaymentActivity as create_task_builder. The delivery time is the current instant in
        // the yyyy-MM-dd'T'HH:mm:ss.SSS'Z' pattern. The timezone is the negated value of
        // Dependencies.getTimeZoneInMinutes().
        CommonParams.Builder createTaskBuilder = CommonAPIUtils.getUserParams(activity, userData)
                .add("form_id", userData.getData().getFormSettings().get(0).getFormId())
                .add("has_delivery", 1)
                .add("address", LocationUtils.getFilterAddress(activity))
                .add("latitude", filterLocation.getLatitude())
                .add("longitude", filterLocation.getLongitude())
                .add("name", vendorDetails.getFirstName() + " " + vendorDetails.getLastName())
                .add("email", vendorDetails.getEmail())
                .add("phone", vendorDetails.getPhoneNo())
                .add("job_delivery_datetime", DateUtils.getInstance().getFormattedDate(new Date(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"))
                .add("job_description", Dependencies.getProductListDescription(true))
                .add("vertical", AppConfig.getVertical(activity))
                .add("timezone", -Dependencies.getTimeZoneInMinutes());
        // A payment value of 0 marks payment as disabled for MakePaymentActivity; any other value
        // enables it.
        long valuePayment = Utils.getValuePayment(userData);
        Bundle bundle = new Bundle();
        bundle.putSerializable(UserData.class.getName(), userData);
        bundle.putLong("VALUE_PAYMENT", valuePayment);
        bundle.putBoolean("is_payment_enabled", valuePayment != 0);
        bundle.putSerializable("create_task_builder", createTaskBuilder.build().getMap());
        Transition.startActivity(activity, MakePaymentActivity.class, bundle, false);
    }

    public void updateUserData(UserData userData) {
        // Only the field changes; nothing is redrawn until the next showData or product request.
        this.userData = userData;
    }

    public void updateFragmentData(NLevelWorkFlowData nLevelWorkFlowData, ArrayList<Integer> parentId) {
        this.nLevelWorkFlowData = nLevelWorkFlowData;
        this.parentId = parentId;
        // Before the view exists only the fields change, and onViewCreated shows them later.
        if (getView() != null) {
            showData();
        }
    }

    /**
     * Passes three gates in order: permission, then GPS, then the fetcher. When the permission
     * helper returns false it stops, and onRequestPermissionsResult calls back here once access is
     * granted. With GPS off it shows the accuracy dialog, and a successful settings result calls
     * back here. A fetcher that already exists is reconnected rather than rebuilt.
     */
    private void startLocationFetcher() {
        String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        if (!AppManager.getInstance().askUserToGrantPermission(requireActivity(), permissions,
                getString(R.string.please_grant_permission_location_text), LOCATION_PERMISSION_REQUEST)) {
            return;
        }
        if (!LocationUtils.isGPSEnabled(getActivity())) {
            LocationAccess.showImproveAccuracyDialog(requireActivity());
            return;
        }
        if (locationFetcher == null) {
            // Created on first use, with the fetch interval from Constants.TimeRange.
            locationFetcher = new LocationFetcher(requireActivity(), Constants.TimeRange.LOCATION_FETCH_INTERVAL, 2);
        } else {
            locationFetcher.connect();
        }
    }

    public void destroyLocationFetcher() {
        if (locationFetcher != null) {
            locationFetcher.destroy();
            // Nulled so the next start builds a new fetcher instead of reconnecting one that was
            // destroyed.
            locationFetcher = null;
        }
    }

    /**
     * Keeps the device location, and takes it as the filter location while none is chosen. Off
     * the map level one fix is enough.
     */
    public void onLocationChanged(Location location, int priority) {
        // Every fix is saved as the device location; it becomes the filter location only while
        // none exists, so a chosen filter location is not overwritten.
        LocationUtils.saveLocation(getActivity(), location);
        if (LocationUtils.getFilterLocation(getActivity()) == null) {
            LocationUtils.saveFilterLocation(getActivity(), location);
        }
        if (googleMap != null) {
            googleMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
        }
        if (!isMapLevel) {
            destroyLocationFetcher();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from the location settings with RESULT_OK retries the whole start sequence.
        if (requestCode == LocationAccess.REQUEST_CODE_LOCATION_SETTINGS && resultCode == Activity.RESULT_OK) {
            startLocationFetcher();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, which is for coarse location in the order the
        // permissions were requested.
        if (requestCode == LOCATION_PERMISSION_REQUEST && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startLocationFetcher();
        }
    }

    @Override
    public void onDestroy() {
        // Stops location updates before the fragment goes away.
        destroyLocationFetcher();
        super.onDestroy();
    }
}
