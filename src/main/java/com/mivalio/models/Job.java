/*
 * Parcelable pair of task id and task type, so a task can be put in an Intent or Bundle and
 * rebuilt on the other side.
 */
package com.mivalio.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A task of a multi-task booking, as listed in the task switcher.
 */
public class Job implements Parcelable {

    public static final Creator<Job> CREATOR = new Creator<Job>() {
        @Override
        public Job createFromParcel(Parcel in) {
            return new Job(in);
        }

        @Override
        public Job[] newArray(int size) {
            return new Job[size];
        }
    };

    private final int jobId;
    private final int jobType;

    public Job(int jobId, int jobType) {
        this.jobId = jobId;
        this.jobType = jobType;
    }

    /**
     * Reads the two ints in the order writeToParcel writes them, jobId then jobType; changing only
     * one side swaps the values.
     */
    private Job(Parcel in) {
        jobId = in.readInt();
        jobType = in.readInt();
    }

    public int getJobId() {
        return jobId;
    }

    public int getJobType() {
        return jobType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(jobId);
        dest.writeInt(jobType);
    }
}
