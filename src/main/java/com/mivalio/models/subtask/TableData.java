package com.mivalio.models.subtask;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The value of a table custom field: its columns (head) and its rows (body), one Body per column
 * in each row.
 */
public class TableData implements Serializable {

    /**
     * The lists stay null when the JSON omits them, since no defaults are set here.
     */
    @Expose
    @SerializedName("head")
    private List<Head> head;
    @Expose
    @SerializedName("sub_head")
    private List<SubHead> subHead;
    /**
     * Gson reads the declared type ArrayList<BodyList>, so each row is built as a BodyList of Body
     * cells.
     */
    @Expose
    @SerializedName("body")
    private ArrayList<BodyList> body;

    public List<Head> getHead() {
        return head;
    }

    public List<SubHead> getSubHead() {
        return subHead;
    }

    public void setSubHead(List<SubHead> subHead) {
        this.subHead = subHead;
    }

    public ArrayList<BodyList> getBody() {
        return body;
    }

    public void setBody(ArrayList<BodyList> body) {
        this.body = body;
    }
}
