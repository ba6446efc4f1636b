/*
 * Carries an error type and message as a RuntimeException that can be written to a Parcel, for
 * example to travel as an intent extra.
 */
package com.amazon.android.apay.commonlibrary.interfaces.model

import android.content.Intent
import android.os.Parcel
import android.os.Parcelable

class AmazonPayError @JvmOverloads constructor(
    val errorType: String,
    val errorMessage: String,
    val throwable: Throwable? = null) : RuntimeException(errorMessage), Parcelable {

    /**
     * Write object's data to passed-in Parcel.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        // The message is written before the type, and createFromParcel reads them back in that
        // same order; throwable is not written, so it is null after a round trip.
        out.writeString(errorMessage)
        out.writeString(errorType)
    }

    /**
     * A Creator is used by a Parcelable class to create Parcelable instances and arrays.
     */
    class AmazonPayErrorCreator : Parcelable.Creator<AmazonPayError> {
        override fun createFromParcel(parcel: Parcel): AmazonPayError {
            val errMessage = parcel.readString()
            val errType = parcel.readString()
            // If either string is missing, an error with empty type and message is returned
            // instead of null.
            return if (errMessage == null || errType == null) {
                AmazonPayError("", "")
            } else {
                AmazonPayError(errType, errMessage)
            }
        }

        override fun newArray(size: Int): Array<AmazonPayError?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * For internal use
     */
    fun fromIntent(intent: Intent): AmazonPayError? {
        // Reads the parcelable stored under the ERROR key and returns null when the intent has no
        // extras.
        return if (intent.extras == null) {
            null
        } else intent.extras!!.getParcelable("ERROR")
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = AmazonPayErrorCreator()
    }
}
