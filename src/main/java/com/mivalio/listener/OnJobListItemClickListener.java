package com.mivalio.listener;

import com.mivalio.models.Job;

/**
 * A job picked in the job list dialog.
 */
public interface OnJobListItemClickListener {
    /**
     * pos is the row index in the dialog; job is that row's job.
     */
    void onJobListItemSelected(int pos, Job job);
}
