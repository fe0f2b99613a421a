/*
 * Immutable description of how a new task repeats, built once through the public constructor and
 * passed between Android components as a Parcelable. The Parcel constructor reads the fields in
 * exactly the order writeToParcel writes them, so both must change together. The end condition is
 * carried as two flags, isEndsOn and isEndsAfter, with its value in endsOnDate and
 * endsOnDateString or in endsAfterOccurances; nothing here checks which flag is set.
 */
package com.mivalio.models.repeatTask;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;

/**
 * A repeat schedule chosen for a new task. repeatTaskWeekDays holds one flag per week day,
 * Sunday first, 1 for a selected day.
 */
public class RepeatTaskModel implements Parcelable {

    public static final Creator<RepeatTaskModel> CREATOR = new Creator<RepeatTaskModel>() {
        @Override
        public RepeatTaskModel createFromParcel(Parcel in) {
            return new RepeatTaskModel(in);
        }

        @Override
        public RepeatTaskModel[] newArray(int size) {
            return new RepeatTaskModel[size];
        }
    };

    private final long startDate;
    private final String repeatTaskMode;
    private final ArrayList<Integer> repeatTaskWeekDays;
    private final boolean isEndsOn;
    private final boolean isEndsAfter;
    private final String endsOnDateString;
    private final Date endsOnDate;
    private final int endsAfterOccurances;
    private final String summary;

    public RepeatTaskModel(long startDate, String repeatTaskMode, ArrayList<Integer> repeatTaskWeekDays,
                           boolean isEndsOn, boolean isEndsAfter, String endsOnDateString, Date endsOnDate,
                           int endsAfterOccurances, String summary) {
        this.startDate = startDate;
        this.repeatTaskMode = repeatTaskMode;
        // The list is stored as given, not copied, so later changes the caller makes to it show
        // through getRepeatTaskWeekDays.
        this.repeatTaskWeekDays = repeatTaskWeekDays;
        this.isEndsOn = isEndsOn;
        this.isEndsAfter = isEndsAfter;
        this.endsOnDateString = endsOnDateString;
        this.endsOnDate = endsOnDate;
        this.endsAfterOccurances = endsAfterOccurances;
        this.summary = summary;
    }

    /**
     * Reads the fields in the order writeToParcel writes them; an end date of -1 stands for none.
     */
    private RepeatTaskModel(Parcel in) {
        startDate = in.readLong();
        repeatTaskMode = in.readString();
        repeatTaskWeekDays = new ArrayList<>();
        // readList fills the freshly made list, and the Integer class loader brings each flag back
        // as an Integer. For example, [0,1,0,1,0,0,0] selects Monday and Wednesday, since Sunday
        // is first.
        in.readList(repeatTaskWeekDays, Integer.class.getClassLoader());
        // Each boolean travels as one byte, written as 1 or 0; on reading, any non-zero byte
        // counts as true.
        isEndsOn = in.readByte() != 0;
        isEndsAfter = in.readByte() != 0;
        endsOnDateString = in.readString();
        long endsOnTime = in.readLong();
        // Because -1 is the marker, a Date whose getTime() is exactly -1 would also come back as
        // null.
        endsOnDate = endsOnTime == -1 ? null : new Date(endsOnTime);
        endsAfterOccurances = in.readInt();
        summary = in.readString();
    }

    public long getStartDate() {
        return startDate;
    }

    public String getRepeatTaskMode() {
        return repeatTaskMode;
    }

    public ArrayList<Integer> getRepeatTaskWeekDays() {
        return repeatTaskWeekDays;
    }

    public boolean isEndsOn() {
        return isEndsOn;
    }

    public boolean isEndsAfter() {
        return isEndsAfter;
    }

    public String getEndsOnDateString() {
        return endsOnDateString;
    }

    public Date getEndsOnDate() {
        return endsOnDate;
    }

    public int getEndsAfterOccurances() {
        return endsAfterOccurances;
    }

    public String getSummary() {
        return summary;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(startDate);
        dest.writeString(repeatTaskMode);
        dest.writeList(repeatTaskWeekDays);
        dest.writeByte((byte) (isEndsOn ? 1 : 0));
        dest.writeByte((byte) (isEndsAfter ? 1 : 0));
        dest.writeString(endsOnDateString);
        // Mirror of the read: a missing end date is written as -1 so that a long can still be
        // written, and any other date as its getTime() millisecond count.
        dest.writeLong(endsOnDate == null ? -1 : endsOnDate.getTime());
        dest.writeInt(endsAfterOccurances);
        dest.writeString(summary);
    }
}
