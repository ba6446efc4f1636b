package com.amazon.android.apay.commonlibrary.browsinglib.role

import android.app.Activity
import android.content.ComponentName
import android.content.Intent

import com.amazon.android.apay.commonlibrary.browsinglib.manager.BrowsingManager
import com.amazon.android.apay.commonlibrary.commonlib.utils.InstrumentUtil
import com.amazon.android.apay.commonlibrary.interfaces.internal.SDKBrowsingRole
import com.amazon.android.apay.commonlibrary.interfaces.model.APayException
import com.amazon.android.apay.commonlibrary.interfaces.model.AmazonPaymentRequest

class SDKBrowsingRoleImpl : SDKBrowsingRole {

    /**
     * This method is called by the merchants application and decides on the basis of whether
     * super sdk is enabled or not if we need to call another package and open the url in the designated
     * activity of super SDK or need to open the payment url via external browser in browsing library
     * @param amazonPaymentRequest instance of AmazonPaymentRequest having the url to be rendered
     * @param activity the activity from which the request is flowing from
     * @param requestCode a req code to be associated with calling startActivityForResult
     */
    override fun startBrowsing(amazonPaymentRequest: AmazonPaymentRequest, activity: Activity, requestCode: Int) {
        val manager = BrowsingManager()
        // "UNKNOWN" lets instrumentation initialise even when data is null, before validation
        // rejects the request.
        var merchantId = "UNKNOWN"
        try {
            merchantId = amazonPaymentRequest.data!!["MERCHANT_ID"].toString()
        } catch (exp: Exception) {
            // keep "UNKNOWN" when the payment data is missing
        }
        val intent: Intent
        try {
            // Init must come before validation so the validation failure metrics carry the
            // merchant id.
            InstrumentUtil.init(activity, merchantId)
            manager.validateRequest(amazonPaymentRequest)
            InstrumentUtil.addMetricEvent("Initiate", "BrowsingManager",
                    manager.stitchingId)
            // VIEW_TYPE of WEB_BROWSER forces the browser flow even when the super SDK is enabled.
            if (amazonPaymentRequest.data!!.containsKey("VIEW_TYPE") &&
                    "WEB_BROWSER" == amazonPaymentRequest.data!!["VIEW_TYPE"]) {
                InstrumentUtil.addMetricEvent("ViewTypeCCT", "BrowsingManager",
                        manager.stitchingId)
                intent = manager.createBrowsingIntent(activity, amazonPaymentRequest)
            } else if (manager.isSuperSdkEnabled(activity, merchantId)) {
                InstrumentUtil.addMetricEvent("ViewTypeAPP", "BrowsingManager",
                        manager.stitchingId)
                // An explicit component targets one activity in another package; if that app is
                // missing, startActivityForResult throws and is wrapped as PAYMENT_ERROR.
                intent = Intent("com.amazon.mShop.kuber.rendering.activity.PaymentRenderingService")
                intent.component = ComponentName("in.amazon.mShop.android.shopping",
                        "com.amazon.mShop.kuber.rendering.activity.KuberRenderingActivity")
                intent.putExtra("PAY_URL", amazonPaymentRequest.paymentUrl)
                intent.putExtra("STITCHING_ID", manager.stitchingId)
                amazonPaymentRequest.data?.also {
                    if (it.containsKey("MERCHANT_ID")) {
                        intent.putExtra("CLIENT_ID", it["MERCHANT_ID"].toString())
                    }
                }
            } else {
                InstrumentUtil.addMetricEvent("ViewTypeCCTFallback", "BrowsingManager",
                        manager.stitchingId)
                intent = manager.createBrowsingIntent(activity, amazonPaymentRequest)
            }
            // Success is logged before the launch, so a launch failure still leaves a Success
            // event.
            InstrumentUtil.addMetricEvent("Success", "BrowsingManager",
                    manager.stitchingId)
            activity.startActivityForResult(intent, requestCode)
        } catch (exception: Exception) {
            // APayException passes through unchanged; anything else, including validation errors,
            // is wrapped with its cause.
            if (exception is APayException) {
                throw exception
            } else {
                throw APayException("PAYMENT_ERROR", "Something went wrong!!", exception)
            }
        }
    }

}
