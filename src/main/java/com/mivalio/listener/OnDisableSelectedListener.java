package com.mivalio.listener;

/**
 * The choice made for the selected recurring dates: disable them only (true) or cancel them (false).
 */
public interface OnDisableSelectedListener {
    /**
     * The flag decides which kind of exception is added for the selected dates.
     */
    void apiAddExceptions(boolean isDisable);
}
