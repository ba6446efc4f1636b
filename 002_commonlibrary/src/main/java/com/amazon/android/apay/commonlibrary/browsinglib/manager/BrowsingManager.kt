package com.amazon.android.apay.commonlibrary.browsinglib.manager

import android.app.Activity
import android.content.Intent

import com.amazon.android.apay.commonlibrary.browsinglib.activity.BrowsingActivity
import com.amazon.android.apay.commonlibrary.commonlib.manager.AppConfigManager
import com.amazon.android.apay.commonlibrary.commonlib.utils.InstrumentUtil
import com.amazon.android.apay.commonlibrary.interfaces.model.AmazonPaymentRequest
import com.amazon.android.apay.commonlibrary.interfaces.model.PaymentInstrumentType

import java.util.UUID

internal class BrowsingManager {
    /**
     * One id per manager instance; every metric and intent from one startBrowsing call shares it.
     */
    val stitchingId = UUID.randomUUID().toString()

    /**
     * This method validates whether the super sdk is enabled in the application or not
     * @param activity activity under which the superSDK config has to be validated
     * @param merchantId merchant key value from which the client information is extracted
     * @return boolean value telling whether the super sdk is enabled or not
     */
    fun isSuperSdkEnabled(activity: Activity, merchantId: String): Boolean {
        return try {
            val appConfigData = AppConfigManager().getConfigData(activity, merchantId)
            // Any failure, such as a missing key or a config fetch error, counts as disabled, so
            // the flow falls back to the browser.
            appConfigData.getBoolean("isSuperSDKEnabled")
        } catch (sdkException: Exception) {
            false
        }
    }

    /**
     * For the case of browsing use-case, we invoke the browsing activity created by the library.
     * We pass the payment url to this activity from which the library will render the url in the
     * appropriate browser
     * @param activity activity under which the initial payment is intended to come
     * @property paymentRequest instance of AmazonPaymentRequest having the url to be launched
     * @return intent that starts the browsing activity
     */
    fun createBrowsingIntent(activity: Activity, paymentRequest: AmazonPaymentRequest): Intent {
        val intent = Intent(activity, BrowsingActivity::class.java)
        intent.putExtra("PAY_URL", paymentRequest.paymentUrl)
        intent.putExtra("STITCHING_ID", stitchingId)

        paymentRequest.data?.also {
            if (it.containsKey("MERCHANT_ID")) {
                // toString on the map value means a null value becomes the string "null" rather
                // than being skipped.
                intent.putExtra("CLIENT_ID", it["MERCHANT_ID"].toString())
            }

            if (it.containsKey("CUSTOM_TAB_TOOLBAR_COLOR")) {
                intent.putExtra("CUSTOM_TAB_TOOLBAR_COLOR", it["CUSTOM_TAB_TOOLBAR_COLOR"].toString())
            }
        }
        return intent
    }

    /**
     * This method performs validation of the Amazon upay request object passed by the merchants
     * application.
     * @property paymentRequest instance of AmazonPaymentRequest having the paymentData and payload
     */
    fun validateRequest(paymentRequest: AmazonPaymentRequest) {
        // Only WALLET is accepted; every other instrument type is rejected after the data checks.
        val invalidUsecase = paymentRequest.paymentInstrumentType != PaymentInstrumentType.WALLET
        // Order matters: a null data map fails first, then a missing merchant id, then the
        // instrument type, so the earliest problem is the one reported.
        if (paymentRequest.data == null) throw IllegalArgumentException("Payment Data cannot be null")
        // The null check repeats the line above and can never be false here; only the missing key
        // decides.
        if (paymentRequest.data != null && paymentRequest.data?.containsKey("MERCHANT_ID") == false) {
            InstrumentUtil.addMetricEvent("MerchantIdNotPresent", "BrowsingManager",
                    stitchingId)
            throw IllegalArgumentException("MERCHANT_ID key is not present in Payment Data")
        }
        if (invalidUsecase) {
            InstrumentUtil.addMetricEvent("InvalidUsecase", "BrowsingManager",
                    stitchingId)
            throw IllegalArgumentException("Invalid PaymentInstrumentType is passed")
        }
    }

}
