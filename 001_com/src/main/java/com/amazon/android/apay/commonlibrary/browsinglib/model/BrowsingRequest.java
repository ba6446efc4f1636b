package com.amazon.android.apay.commonlibrary.browsinglib.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * Carries the CCT launch parameters to BrowsingActivity through an intent extra; the two flags are
 * mutable and survive parceling, so they hold state across activity recreation.
 */
public class BrowsingRequest implements Parcelable {

    /**
     * Models for to hold intent request data to launch Amazon Pay browsing activity.
     */

    //region Variable Declarations

    /** The payUrl to be loaded within the BrowsingActivity. */
    public final String payUrl;

    /** The stitchingId to uniquely identify the browsing session. */
    public final String stitchingId;

    /** The merchantID of the requesting client. */
    public final String merchantId;

    /** The custom tab toolbar color for Amazon Pay web payments.*/
    public final String customTabToolbarColor;

    /** A flag to track whether the browser has been launched. */
    public Boolean browserLaunched = false;

    /** A flag to track whether a new intent has been invoked. */
    public Boolean newIntentCalled = false;

    //endregion

    //region Constructors

    public BrowsingRequest(@NonNull String payUrl, @NonNull String stitchingId,
                           @NonNull String merchantId, @NonNull String customTabToolbarColor) {
        this.payUrl = payUrl;
        this.stitchingId = stitchingId;
        this.merchantId = merchantId;
        this.customTabToolbarColor = customTabToolbarColor;
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them; any change to one side must
     * be mirrored in the other or values shift.
     */
    public BrowsingRequest(final Parcel in) {
        payUrl = in.readString();
        stitchingId = in.readString();
        merchantId = in.readString();
        customTabToolbarColor = in.readString();
        // Booleans travel as a single byte, 1 for true and 0 for false.
        browserLaunched = in.readByte() != 0;
        newIntentCalled = in.readByte() != 0;
    }

    public static final Parcelable.Creator<BrowsingRequest> CREATOR =
            new Parcelable.Creator<BrowsingRequest>() {
        @Override
        public BrowsingRequest createFromParcel(final Parcel in) {
            return new BrowsingRequest(in);
        }

        @Override
        public BrowsingRequest[] newArray(final int size) {
            return new BrowsingRequest[size];
        }
    };

    //endregion

    //region Interface Implementations

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull final Parcel dest, final int flags) {
        dest.writeString(payUrl);
        dest.writeString(stitchingId);
        dest.writeString(merchantId);
        dest.writeString(customTabToolbarColor);
        // Unboxing fails with NullPointerException if a flag was set to null, since the setters
        // only carry an annotation, not a check.
        dest.writeByte((byte) (browserLaunched ? 1 : 0));
        dest.writeByte((byte) (newIntentCalled ? 1 : 0));
    }

    //endregion

    //region Public Getter and Setter Methods

    /**
     * @return The payUrl to be loaded within the BrowsingActivity.
     */
    @NonNull
    public String getPayUrl() {
        return payUrl;
    }

    /**
     * @return The stitchingId to uniquely identify the browsing session.
     */
    @NonNull
    public String getStitchingId() {
        return stitchingId;
    }

    /**
     * @return The merchantID of the requesting client.
     */
    @NonNull
    public String getMerchantId() {
        return merchantId;
    }

    /**
     * @return The custom tab toolbar color for Amazon Pay web payments.
     */
    @NonNull
    public String getCustomTabToolbarColor() {
        return customTabToolbarColor;
    }

    /**
     * @return Whether the browser has been launched.
     */
    @NonNull
    public Boolean isBrowserLaunched() {
        return browserLaunched;
    }

    /**
     * @return Whether a new intent has been invoked.
     */
    @NonNull
    public Boolean isNewIntentCalled() {
        return newIntentCalled;
    }

    public void setIsBrowserLaunched(@NonNull final Boolean browserLaunched) {
        this.browserLaunched = browserLaunched;
    }

    public void setIsNewIntentCalled(@NonNull final Boolean newIntentCalled) {
        this.newIntentCalled = newIntentCalled;
    }

    //endregion
}
