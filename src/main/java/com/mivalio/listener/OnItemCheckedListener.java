package com.mivalio.listener;

/**
 * A row picked in a radio-button list dialog, or the dialog cancelled.
 */
public interface OnItemCheckedListener {
    /**
     * Gives both the row's index and its text, so the caller need not look the row up.
     */
    void onItemChecked(int checkedItemPosition, String checkedItemText);

    /**
     * Called instead of onItemChecked when the dialog closes without a pick.
     */
    void onCancel();
}
