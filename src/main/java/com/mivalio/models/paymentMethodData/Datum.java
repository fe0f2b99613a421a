/*
 * Describes a saved card that Gson parses and that is sent between Android components as a
 * Parcelable. The private Parcel constructor and writeToParcel must keep the same field order:
 * card id, payment method, last four digits, brand.
 */
package com.mivalio.models.paymentMethodData;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One saved card of the customer.
 */
public class Datum implements Parcelable {

    /**
     * Rebuilds the card through the private constructor, which reads fields in the order
     * writeToParcel writes them.
     */
    public static final Creator<Datum> CREATOR = new Creator<Datum>() {
        @Override
        public Datum createFromParcel(Parcel in) {
            return new Datum(in);
        }

        @Override
        public Datum[] newArray(int size) {
            return new Datum[size];
        }
    };

    @Expose
    @SerializedName("card_id")
    private String cardId;
    @Expose
    @SerializedName("payment_method")
    private Integer paymentMethod;
    @Expose
    @SerializedName("last4_digits")
    private String last4Digits;
    @Expose
    @SerializedName("brand")
    private String brand;

    public Datum() {
    }

    private Datum(Parcel in) {
        cardId = in.readString();
        // paymentMethod is a nullable Integer, so it goes through writeValue and readValue, which
        // carry null as well as a number; a plain int write could not hold null.
        paymentMethod = (Integer) in.readValue(Integer.class.getClassLoader());
        last4Digits = in.readString();
        brand = in.readString();
    }

    public String getCardId() {
        return cardId;
    }

    public Integer getPaymentMethod() {
        return paymentMethod;
    }

    public String getLast4Digits() {
        return last4Digits;
    }

    public String getBrand() {
        return brand;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // These four writes come in the order the private constructor reads them; changing one
        // side without the other shifts every later field, for example putting the brand into
        // last4Digits.
        dest.writeString(cardId);
        dest.writeValue(paymentMethod);
        dest.writeString(last4Digits);
        dest.writeString(brand);
    }
}
