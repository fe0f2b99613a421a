package com.mivalio.models.subtask;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One column of a table custom field; type is the kind of value its cells hold ("phone",
 * "status", "number", "location", ...).
 */
public class Head implements Serializable {

    /**
     * The id and the flags fall back to 0 and false when the JSON leaves them out.
     */
    @Expose
    @SerializedName("id")
    private int id;
    @Expose
    @SerializedName("label")
    private String label;
    /**
     * Passing this to Body.getVal(type) makes location cells come back as JSON text.
     */
    @Expose
    @SerializedName("type")
    private String type;
    @Expose
    @SerializedName("is_mandatory")
    private boolean isMandatory;
    @Expose
    @SerializedName("is_editable")
    private boolean isEditable;

    public int getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public String getType() {
        return type;
    }

    public boolean isMandatory() {
        return isMandatory;
    }

    public boolean isEditable() {
        return isEditable;
    }
}
