/*
 * Gson target for the content of a layout, used by both Datum types: images, text lines and
 * buttons.
 */
package com.mivalio.models.NLevelWorkFlowModel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LayoutData implements Serializable {

    /**
     * Each list starts empty, so a missing key reads as an empty list; an explicit JSON null
     * replaces it with null.
     */
    @Expose
    @SerializedName("images")
    private List<Image> images = new ArrayList<>();
    @Expose
    @SerializedName("lines")
    private List<Line> lines = new ArrayList<>();
    @Expose
    @SerializedName("buttons")
    private List<Button> buttons = new ArrayList<>();

    public List<Image> getImages() {
        return images;
    }

    public List<Line> getLines() {
        return lines;
    }

    public List<Button> getButtons() {
        return buttons;
    }
}
