package com.mivalio.listener;

import java.util.ArrayList;

/**
 * Selection in the list of projected recurring tasks: how many are selected, and the dates chosen for cancelling.
 */
public interface OnCountChange {
    /**
     * Called with the number of dates now selected; zero means none.
     */
    void onCountChanged(int count);

    /**
     * Receives the dates chosen for cancelling, as strings.
     */
    void deleteTask(ArrayList<String> dates);
}
