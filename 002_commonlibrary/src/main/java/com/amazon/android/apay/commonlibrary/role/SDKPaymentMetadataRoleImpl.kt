/*
 * Implements SDKPaymentMetadataRole by handing each metadata request and its activity to a fresh
 * PaymentMetaDataManager and returning the string it produces unchanged.
 */
package com.amazon.android.apay.commonlibrary.role

import android.app.Activity

import com.amazon.android.apay.commonlibrary.commonlib.manager.PaymentMetaDataManager
import com.amazon.android.apay.commonlibrary.interfaces.internal.SDKPaymentMetadataRole
import com.amazon.android.apay.commonlibrary.interfaces.model.AmazonPaymentMetadataRequest

class SDKPaymentMetadataRoleImpl : SDKPaymentMetadataRole {
    override fun fetchPaymentMetadata(amazonPaymentMetaDataRequest: AmazonPaymentMetadataRequest, activity:Activity): String {
        // A new manager is built on every call, so this class keeps no state between fetches.
        val paymentMetaDataManager = PaymentMetaDataManager()
        return paymentMetaDataManager.getPaymentMetaData(
            amazonPaymentMetaDataRequest, activity
        )
    }
}
