package com.mivalio.utility;

import android.text.InputFilter;
import android.text.Spanned;
import android.widget.EditText;

import java.util.Locale;

/**
 * Input filters for text fields, and name casing.
 */
public class FilterUtils {

    /**
     * Drops emoji and other pictographs (surrogate pairs and symbol characters) from typed or
     * pasted text; everything else passes unchanged.
     */
    public static final InputFilter emojiFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            StringBuilder filtered = new StringBuilder();
            boolean isChanged = false;
            for (int i = start; i < end; i++) {
                char character = source.charAt(i);
                int type = Character.getType(character);
                // Every char outside the basic plane arrives as two surrogate chars. Both halves
                // are dropped, so no lone half is left in the field.
                if (type == Character.SURROGATE || type == Character.OTHER_SYMBOL) {
                    isChanged = true;
                } else {
                    filtered.append(character);
                }
            }
            // Returning null keeps the source as typed. New text is returned only when something
            // was removed.
            return isChanged ? filtered.toString() : null;
        }
    };

    /**
     * Spaces are not allowed in a password.
     */
    private static final InputFilter spaceFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            String text = source.subSequence(start, end).toString();
            // Null keeps the input unchanged. Otherwise the spaces are removed and the rest is
            // kept.
            return text.contains(" ") ? text.replace(" ", "") : null;
        }
    };

    /**
     * A password field takes at most maxLength characters, no spaces and no emoji.
     */
    public static void setPasswordFilter(EditText editText, int maxLength) {
        // The filters run in array order, so the length limit counts the characters left after
        // emoji and spaces are removed.
        editText.setFilters(new InputFilter[]{emojiFilter, spaceFilter, new InputFilter.LengthFilter(maxLength)});
    }

    /**
     * "mARIA de la cruz" gives "Maria De La Cruz".
     */
    public static String toCamelCase(String value) {
        if (value == null || value.isEmpty()) return value;
        StringBuilder builder = new StringBuilder();
        // Splitting on single spaces keeps inner runs of spaces but drops leading and trailing
        // ones: " a  b " gives "A  B".
        for (String word : value.toLowerCase(Locale.getDefault()).split(" ")) {
            if (builder.length() > 0) builder.append(" ");
            if (!word.isEmpty()) {
                builder.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
        }
        return builder.toString();
    }
}
