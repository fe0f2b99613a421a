/*
 * A sub-heading entry of a table custom field as Gson reads it from "sub_head": an id, a heading
 * text and a value, with plain getters and setters. Unlike Body, val here is declared as a String.
 */
package com.mivalio.models.subtask;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SubHead implements Serializable {

    @Expose
    @SerializedName("id")
    private int id;
    @Expose
    @SerializedName("head")
    private String head;
    @Expose
    @SerializedName("val")
    private String val;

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

    public String getVal() {
        return val;
    }

    public void setVal(String val) {
        this.val = val;
    }
}
