/*
 * Holds the list parsed from the JSON "data" array and lets it pass between Android components as
 * a Parcel. writeToParcel writes only that list, and CREATOR rebuilds an instance through the
 * private constructor, which reads the list back using Datum's class loader, so both sides must
 * keep writing and reading just this one value.
 */
package com.mivalio.models.paymentMethodData;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.mivalio.models.BaseModel;

import java.util.ArrayList;
import java.util.List;

public class PaymentMethods extends BaseModel implements Parcelable {

    public static final Creator<PaymentMethods> CREATOR = new Creator<PaymentMethods>() {
        @Override
        public PaymentMethods createFromParcel(Parcel in) {
            return new PaymentMethods(in);
        }

        @Override
        public PaymentMethods[] newArray(int size) {
            return new PaymentMethods[size];
        }
    };
    @Expose
    @SerializedName("data")
    private List<Datum> data = new ArrayList<>();

    public PaymentMethods() {
    }

    private PaymentMethods(Parcel in) {
        // readList appends into the list it is given, so an empty list has to be in place before
        // reading.
        data = new ArrayList();
        in.readList(data, Datum.class.getClassLoader());
    }

    @Override
    public List<Datum> getData() {
        return data;
    }

    public void setData(List<Datum> data) {
        this.data = data;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(data);
    }
}
