package com.amazon.android.apay.commonlibrary.interfaces.internal

import android.app.Activity
import com.amazon.android.apay.commonlibrary.interfaces.model.AmazonPayTransactionMetadataRequest

/**
 * This role returns payment metadata as a single string for the given request.
 */
interface SDKPaymentMetadataRole {

    /**
     * Method to return payment metadata
     * @param amazonPayTransactionMetaDataRequest request for the payment metadata
     * @param activity calling activity
     * @return String
     */
    fun fetchPaymentMetadata(
        amazonPayTransactionMetaDataRequest: AmazonPayTransactionMetadataRequest,
        activity: Activity
    ):String
}
