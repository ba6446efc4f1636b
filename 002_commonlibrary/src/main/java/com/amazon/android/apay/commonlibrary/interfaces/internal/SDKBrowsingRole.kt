/*
 * Contract for starting a browsing flow for an AmazonPaymentRequest from an Activity, tagged with
 * a request code.
 */
package com.amazon.android.apay.commonlibrary.interfaces.internal

import android.app.Activity
import com.amazon.android.apay.commonlibrary.interfaces.model.AmazonPaymentRequest

interface SDKBrowsingRole {
    fun startBrowsing(amazonPaymentRequest: AmazonPaymentRequest, activity: Activity, requestCode: Int)
}
