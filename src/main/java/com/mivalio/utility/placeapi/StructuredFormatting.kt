/*
 * Parcelable holder for two nullable strings, main text and secondary text, which can only be
 * built from a Parcel through CREATOR because the constructor is private.
 */
package com.mivalio.utility.placeapi

import android.os.Parcel
import android.os.Parcelable

class StructuredFormatting private constructor(parcel: Parcel) : Parcelable {

    private val mainText: String?
    private val secondaryText: String?

    init {

        // Read order must match writeToParcel, main text first and then secondary text; swapping
        // either side swaps the two fields.
        this.mainText = parcel.readString()
        this.secondaryText = parcel.readString()
    }

    /**
     * Zero because no file descriptors are written.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(this.mainText)
        dest.writeString(this.secondaryText)
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<StructuredFormatting> = object : Parcelable.Creator<StructuredFormatting> {
            override fun createFromParcel(source: Parcel): StructuredFormatting {
                return StructuredFormatting(source)
            }

            override fun newArray(size: Int): Array<StructuredFormatting?> {
                return arrayOfNulls(size)
            }
        }
    }
}
