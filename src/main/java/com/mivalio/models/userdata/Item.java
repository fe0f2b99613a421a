package com.mivalio.models.userdata;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One custom field of a template. The app_side value "0" makes the field read only and "2" hides
 * it; any other value leaves it visible and editable.
 */
public class Item implements Serializable {

    @Expose
    @SerializedName("label")
    private String label;
    @Expose
    @SerializedName("display_name")
    private String displayName;
    @Expose
    @SerializedName("data_type")
    private String dataType;
    /**
     * Declared Object because Gson may give a String, a number, a list or a map for the same key;
     * read it through getDataString.
     */
    @Expose
    @SerializedName("data")
    private Object data;
    @Expose
    @SerializedName("fleet_data")
    private Object fleetData;
    @Expose
    @SerializedName("dropdown")
    private ArrayList<Dropdown> dropdown;
    @Expose
    @SerializedName("required")
    private int required;
    @Expose
    @SerializedName("app_side")
    private String appSide;
    @Expose
    @SerializedName("child_item_list")
    private ArrayList<ChildItem> childItemList;

    /**
     * Has no Expose, so it is left out wherever Gson reads only exposed fields; it still travels
     * with Java serialization.
     */
    private boolean readableFromProfile;

    /**
     * The view that renders this field. It is not Serializable, so it never travels with the Item.
     */
    private transient Listener listener;

    public String getLabel() {
        return label;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDataType() {
        return dataType;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    /**
     * The fleet data as text, the same as getFleetDataString.
     */
    public String getFleetData() {
        return toText(fleetData);
    }

    /**
     * Stores a String, so getFleetData afterwards returns it unchanged.
     */
    public void setFleetData(String fleetData) {
        this.fleetData = fleetData;
    }

    /**
     * The data as text: a String is returned as it is, any other value as its JSON.
     */
    public String getDataString() {
        return toText(data);
    }

    /**
     * The fleet data as text: a String is returned as it is, any other value as its JSON.
     */
    public String getFleetDataString() {
        return toText(fleetData);
    }

    private static String toText(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof String) {
            return (String) value;
        }
        // Gson parses a JSON number into an Object as a Double, so 5 comes back as "5.0".
        return new Gson().toJson(value);
    }

    public ArrayList<Dropdown> getDropdown() {
        return dropdown;
    }

    public int getRequired() {
        return required;
    }

    public ArrayList<ChildItem> getChildItemList() {
        return childItemList;
    }

    public boolean isShow() {
        // A null appSide counts as shown.
        return !"2".equals(appSide);
    }

    /**
     * readableFromProfile makes the field read only whatever appSide says.
     */
    public boolean isReadOnly() {
        return readableFromProfile || "0".equals(appSide);
    }

    public boolean isReadableFromProfile() {
        return readableFromProfile;
    }

    public void setReadableFromProfile(boolean readableFromProfile) {
        this.readableFromProfile = readableFromProfile;
    }

    public Listener getListener() {
        return listener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        Object getView();
    }
}
