/*
 * Parsed from the answer to a task export request; Gson sets pdfTask from "pdf_task", and the
 * getter hands it out.
 */
package com.mivalio.models.exportTask;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ExportData implements Serializable {

    /**
     * URL of the task's PDF export.
     */
    @Expose
    @SerializedName("pdf_task")
    private String pdfTask;

    public String getPdfTask() {
        return pdfTask;
    }
}
