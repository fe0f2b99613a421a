package com.mivalio.models.subtask;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * One cell of a table custom field. val is kept as parsed: text, a number, or, in a location
 * column, either the JSON text of a Location or the object itself. updatedValue holds an edit
 * not yet committed to val, and position the row the cell is shown in.
 */
public class Body implements Serializable {

    @Expose
    @SerializedName("id")
    private int id;
    @Expose
    @SerializedName("head")
    private String head;
    /**
     * Declared as Object because the JSON value can be a string, a number or an object. Gson turns
     * a JSON number into a Double and a JSON object into a map.
     */
    @Expose
    @SerializedName("val")
    private Object val;
    @Expose
    @SerializedName("loc")
    private String loc;
    @Expose
    @SerializedName("is_editable")
    private boolean isEditable;

    /**
     * Because these are transient, Gson and Java serialization both skip them, and they reset on
     * every parse.
     */
    private transient String updatedValue;
    private transient int position;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getHead() {
        return head;
    }

    public void setHead(String head) {
        this.head = head;
    }

    /**
     * Without a type, a location object is not turned into JSON; it falls through to
     * String.valueOf and comes back in the map's toString form.
     */
    public String getVal() {
        return getVal("");
    }

    /**
     * The value as text: a location object is given back as its JSON text, a number without a
     * trailing ".0", and no value as "".
     */
    public String getVal(String type) {
        if (val == null) {
            return "";
        }
        if (val instanceof String) {
            return (String) val;
        }
        if ("location".equalsIgnoreCase(type)) {
            // A location held as a parsed object is written back to JSON, so callers get the same
            // text a string value would hold.
            return new Gson().toJson(val);
        }
        if (val instanceof Number) {
            // Gson reads every JSON number into an Object field as a Double, so 5 arrives as 5.0.
            // This gives "5", 2.50 gives "2.5", and 1.0E7 gives "10000000" rather than scientific
            // form.
            return new BigDecimal(val.toString()).stripTrailingZeros().toPlainString();
        }
        return String.valueOf(val);
    }

    public void setVal(String val) {
        this.val = val;
    }

    /**
     * Stores a status column's choice by its position in the status list.
     */
    public void setVal(int val) {
        this.val = String.valueOf(val);
    }

    /**
     * The address shown for a location cell; for a value that came without one, the address
     * inside the stored Location.
     */
    public String getLoc() {
        // Parses whatever getVal("location") returns, so a string val must hold Location JSON.
        if (loc == null && val != null) {
            Location location = new Gson().fromJson(getVal("location"), Location.class);
            return location.getAdd();
        }
        return loc;
    }

    public void setLoc(String loc) {
        this.loc = loc;
    }

    public boolean isEditable() {
        return isEditable;
    }

    public void setEditable(boolean editable) {
        isEditable = editable;
    }

    public String getUpdatedValue() {
        return updatedValue;
    }

    public void setUpdatedValue(String updatedValue) {
        this.updatedValue = updatedValue;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
