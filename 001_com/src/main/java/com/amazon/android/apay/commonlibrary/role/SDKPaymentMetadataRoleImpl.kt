package com.amazon.android.apay.commonlibrary.role

import android.app.Activity
import com.amazon.android.apay.commonlibrary.commonlib.manager.PaymentMetaDataManager
import com.amazon.android.apay.commonlibrary.interfaces.internal.SDKPaymentMetadataRole
import com.amazon.android.apay.commonlibrary.interfaces.model.AmazonPayTransactionMetadataRequest

/**
 * An implementation for the [SDKPaymentMetadataRole][com.amazon.android.apay.commonlibrary.interfaces.internal.SDKPaymentMetadataRole] interface.
 * This implementation fetches the payment metadata through a [PaymentMetaDataManager].
 */
class SDKPaymentMetadataRoleImpl: SDKPaymentMetadataRole {
    /**
     * Fetches the payment metadata for the given request.
     * @param amazonPayTransactionMetaDataRequest The [AmazonPayTransactionMetadataRequest] describing the metadata to fetch
     * @param activity An [Activity][android.app.Activity] tied to the API call
     */
    override fun fetchPaymentMetadata(
        amazonPayTransactionMetaDataRequest: AmazonPayTransactionMetadataRequest,
        activity: Activity
    ): String {
        // A new PaymentMetaDataManager is created on every call, so no state is kept between
        // fetches. The request and activity are passed through unchanged, and the returned String
        // comes straight from the manager without any checking or transformation here.
        return PaymentMetaDataManager().getPaymentMetaData(
            amazonPayTransactionMetaDataRequest,
            activity
        )
    }
}
