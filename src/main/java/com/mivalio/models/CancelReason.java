package com.mivalio.models;

import java.io.Serializable;

/**
 * One row of the cancel-reason list and whether it is the picked one.
 */
public class CancelReason implements Serializable {

    private String reason;
    private boolean isChecked;

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public boolean isChecked() {
        return isChecked;
    }

    /**
     * Setting one row does not clear the others. Keeping a single picked row is up to the caller.
     */
    public void setChecked(boolean checked) {
        isChecked = checked;
    }
}
