/*
 * Stand-in for the country picker library's CountryPicker (the library is not served here): a plain
 * dialog with a search box over the list of countries; a tap on a row reports that country to the
 * listener.
 */
package com.mukesh.countrypicker;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CountryPicker extends DialogFragment {

    private static final String DIALOG_TITLE_KEY = "dialogTitle";

    private CountryPickerListener listener;
    private final List<Country> shownCountries = new ArrayList<>();

    public static CountryPicker newInstance(String dialogTitle) {
        CountryPicker picker = new CountryPicker();
        Bundle bundle = new Bundle();
        bundle.putString(DIALOG_TITLE_KEY, dialogTitle);
        picker.setArguments(bundle);
        return picker;
    }

    public void setListener(CountryPickerListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final List<Country> allCountries = Country.getAllCountries();
        shownCountries.clear();
        shownCountries.addAll(allCountries);
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1,
                new ArrayList<String>());
        fill(adapter);

        EditText search = new EditText(requireContext());
        search.setSingleLine(true);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String query = s.toString().toLowerCase(Locale.getDefault());
                shownCountries.clear();
                for (Country country : allCountries) {
                    if (country.getName().toLowerCase(Locale.getDefault()).contains(query)) {
                        shownCountries.add(country);
                    }
                }
                fill(adapter);
            }
        });

        ListView listView = new ListView(requireContext());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Country country = shownCountries.get(position);
            if (listener != null) {
                listener.onSelectCountry(country.getName(), country.getCode(), country.getDialCode(), country.getFlag());
            }
        });

        LinearLayout content = new LinearLayout(requireContext());
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(search, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        content.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        String title = getArguments() == null ? null : getArguments().getString(DIALOG_TITLE_KEY);
        return new AlertDialog.Builder(requireContext()).setTitle(title).setView(content).create();
    }

    private void fill(ArrayAdapter<String> adapter) {
        adapter.clear();
        for (Country country : shownCountries) {
            // Each row is plain text of the name and dial code, with no flag image, while the
            // library's picker rows show the country's flag beside its name.
            adapter.add(country.getName() + " (" + country.getDialCode() + ")");
        }
    }
}
