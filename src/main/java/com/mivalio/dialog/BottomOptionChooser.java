/*
 * Shows a cancelable bottom sheet that lists strings under a search field. Builder sets the
 * activity, listener, list and currently selected option, and build() runs init(). init() creates
 * the sheet and hands list and selection to a BottomSheetAdapter that uses this object as its item
 * listener. Each change of the search text goes to the adapter's filter. Choosing an item
 * dismisses the sheet and passes the value to the listener in a Bundle under "selected_value".
 */
package com.mivalio.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.mivalio.R;
import com.mivalio.adapter.BottomSheetAdapter;

import java.util.ArrayList;
import java.util.List;

public class BottomOptionChooser implements BottomSheetAdapter.OnItemListener, SearchView.OnQueryTextListener {

    /**
     * Null after dismiss(). show() and isShowing() check for that.
     */
    private BottomSheetDialog bottomDialog;
    private Activity activity;
    private List<String> dataList;
    /**
     * Handed to the adapter as the marked entry. It stays null if setSelectedOption() is never
     * called.
     */
    private String selectedOptions;
    private BottomSheetAdapter bottomSheetAdapter;
    /**
     * Not null-checked in onValueSelected. It must come from the constructor or listener() before
     * an item is chosen.
     */
    private Listener listener;

    public interface Listener {
        void performPostAlertAction(Bundle backpack);
        void performNegativeAlertAction();
    }

    /**
     * Exceptions are printed and swallowed, and this is still returned. A failure can leave
     * bottomDialog null, which makes show() do nothing.
     */
    private BottomOptionChooser init() {
        try {
            bottomDialog = new BottomSheetDialog(activity, R.style.BaseBottomSheetDialog);
            bottomDialog.setContentView(R.layout.dialog_bottom_options);
            Window window = bottomDialog.getWindow();
            WindowManager.LayoutParams wlp = window.getAttributes();
            // ADJUST_RESIZE shrinks the window when the keyboard opens, so the list stays
            // reachable while searching.
            bottomDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            // wlp is the window's own attributes object, so this write changes the dim level
            // directly. FLAG_DIM_BEHIND then makes it take effect.
            wlp.dimAmount = 0.8f;
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

            // The back key or an outside tap closes the sheet without calling the listener.
            bottomDialog.setCancelable(true);
            bottomDialog.setCanceledOnTouchOutside(true);
            bottomDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            RecyclerView rvDataList = bottomDialog.findViewById(R.id.rvDataList);
            rvDataList.setLayoutManager(new LinearLayoutManager(activity));
            // Because this object is the adapter's OnItemListener, taps reach onValueSelected.
            // dataList is passed as given, so setList() must be called before build().
            bottomSheetAdapter = new BottomSheetAdapter(this, dataList, selectedOptions);
            rvDataList.setAdapter(bottomSheetAdapter);

            SearchView searchView = bottomDialog.findViewById(R.id.searchView);
            searchView.setOnQueryTextListener(this);
            // Keeps the search field expanded. The clearFocus() call afterwards stops the field
            // from starting focused.
            searchView.setIconified(false);
            searchView.setIconifiedByDefault(false);
            searchView.setQueryHint(activity.getResources().getString(R.string.search));
            searchView.clearFocus();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return this;
    }

    public Dialog show() {
        if ((activity != null) && (bottomDialog != null)) {
            try {
                bottomDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bottomDialog;
    }

    public boolean isShowing() {
        return bottomDialog != null && bottomDialog.isShowing();
    }

    public void dismiss() {
        if ((activity != null) && (bottomDialog != null) && (bottomDialog.isShowing())) {
            try {
                bottomDialog.dismiss();
                bottomDialog = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onValueSelected(String value) {
        Bundle bundle = new Bundle();
        bundle.putString("selected_value", value);
        // The sheet closes first, then the listener receives the chosen value.
        dismiss();
        listener.performPostAlertAction(bundle);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Every text change sends a new empty list, together with the query, to the adapter's
        // filter.
        ArrayList<String> filterList = new ArrayList<>();
        bottomSheetAdapter.filter(filterList, newText);
        // Returning true marks the text change as handled.
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submission to the SearchView's default handling. Filtering
        // already runs on every change.
        return false;
    }

    /**
     * The builder fills in a separate BottomOptionChooser, and build() returns that instance.
     */
    public static class Builder extends BottomOptionChooser {
        private BottomOptionChooser bottomDialog;

        public Builder(Activity activity) {
            bottomDialog = new BottomOptionChooser();
            bottomDialog.activity = activity;
            if (activity instanceof Listener) {
                bottomDialog.listener = (Listener) activity;
            }
        }

        public Builder listener(Listener listener) {
            bottomDialog.listener = listener;
            return this;
        }

        public Builder setList(List<String> dataList){
            // Stores the caller's list reference as is. init() reads it when build() runs.
            this.bottomDialog.dataList = dataList;
            return this;
        }

        public Builder setSelectedOption(String selectedOption){
            this.bottomDialog.selectedOptions = selectedOption;
            return this;
        }

        public BottomOptionChooser build() {
            return bottomDialog.init();
        }

        private String getString(int id) {
            return bottomDialog.activity.getString(id);
        }
    }

}
