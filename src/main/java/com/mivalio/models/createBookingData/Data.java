/*
 * Carries the job id of a newly created booking; Gson fills it from "job_id", and the Parcelable
 * methods copy it as a single int.
 */
package com.mivalio.models.createBookingData;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Data implements Parcelable {

    public static final Creator<Data> CREATOR = new Creator<Data>() {
        @Override
        public Data createFromParcel(Parcel in) {
            return new Data(in);
        }

        @Override
        public Data[] newArray(int size) {
            return new Data[size];
        }
    };

    @Expose
    @SerializedName("job_id")
    private int jobId;

    public Data() {
    }

    private Data(Parcel in) {
        // Reads the one int that writeToParcel writes; a new field must be written and read in the
        // same order in both methods.
        jobId = in.readInt();
    }

    public int getJobId() {
        return jobId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(jobId);
    }
}
