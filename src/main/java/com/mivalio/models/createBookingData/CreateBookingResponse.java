/*
 * Wraps the answer to a booking request so it can be parsed from JSON by Gson and passed between
 * Android components as a Parcelable. Its only content is a Data holding the new job's id, written
 * and read as one nested parcelable.
 */
package com.mivalio.models.createBookingData;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CreateBookingResponse implements Parcelable {

    public static final Creator<CreateBookingResponse> CREATOR = new Creator<CreateBookingResponse>() {
        @Override
        public CreateBookingResponse createFromParcel(Parcel in) {
            return new CreateBookingResponse(in);
        }

        @Override
        public CreateBookingResponse[] newArray(int size) {
            return new CreateBookingResponse[size];
        }
    };

    @Expose
    @SerializedName("data")
    private Data data;

    public CreateBookingResponse() {
    }

    private CreateBookingResponse(Parcel in) {
        // Data's class loader lets the nested CREATOR be found; this read must mirror the
        // writeParcelable call in writeToParcel.
        data = in.readParcelable(Data.class.getClassLoader());
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(data, flags);
    }
}
