package com.mivalio.listener;

/**
 * A recurring date whose exception is to be removed.
 */
public interface OnItemSelectedListener {
    /**
     * The date is passed as the string the list holds.
     */
    void apiRemoveException(String date);
}
