/*
 * Answer for a recurring rule: the rule itself and the dates it projects. projectedTasks starts as
 * an empty list, so it is null only if the JSON sends an explicit null.
 */
package com.mivalio.models.recurringRulesModel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Data implements Serializable {

    @Expose
    @SerializedName("rule")
    private Rule rule;
    @Expose
    @SerializedName("projected_tasks")
    private List<ProjectedTask> projectedTasks = new ArrayList<>();

    public Rule getRule() {
        return rule;
    }

    public List<ProjectedTask> getProjectedTasks() {
        return projectedTasks;
    }
}
