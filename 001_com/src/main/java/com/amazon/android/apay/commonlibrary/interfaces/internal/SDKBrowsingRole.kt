package com.amazon.android.apay.commonlibrary.interfaces.internal

import android.app.Activity
import android.content.Context
import com.amazon.android.apay.commonlibrary.interfaces.model.AmazonPayTransactionRequest

/**
 * This role opens the payment url either directly from an activity or through a map that describes
 * the intent.
 */
interface SDKBrowsingRole {

    /**
     * Method to start browsing activity
     * @param amazonPayTransactionRequest request holding the payment url
     * @param activity required to start browsing activity
     * @param requestCode required to start browsing activity for result
     */
    fun startBrowsing(
        amazonPayTransactionRequest: AmazonPayTransactionRequest,
        activity: Activity,
        requestCode: Int
    )

    /**
     * Method to return browsing intent
     * @param amazonPayTransactionRequest for getting intent
     * @param context context for getting intent
     * @return map describing the browsing intent
     */
    fun getBrowsingIntent(
        amazonPayTransactionRequest: AmazonPayTransactionRequest,
        context: Context
    ): Map<String, Any>
}
