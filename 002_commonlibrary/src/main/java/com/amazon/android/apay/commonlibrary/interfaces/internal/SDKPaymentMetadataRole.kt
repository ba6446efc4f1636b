/*
 * Contract for fetching payment metadata for a request from an Activity, returned directly as a
 * String rather than through a callback.
 */
package com.amazon.android.apay.commonlibrary.interfaces.internal

import android.app.Activity
import com.amazon.android.apay.commonlibrary.interfaces.model.AmazonPaymentMetadataRequest

interface SDKPaymentMetadataRole {
    fun fetchPaymentMetadata(amazonPaymentMetaDataRequest: AmazonPaymentMetadataRequest, activity: Activity): String
}
