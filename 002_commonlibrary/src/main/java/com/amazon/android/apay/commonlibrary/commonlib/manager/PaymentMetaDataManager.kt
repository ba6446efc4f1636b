package com.amazon.android.apay.commonlibrary.commonlib.manager

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Base64
import com.amazon.android.apay.commonlibrary.commonlib.service.PrefetchServiceConnection
import com.amazon.android.apay.commonlibrary.commonlib.utils.AppDetailsFetcher
import com.amazon.android.apay.commonlibrary.commonlib.utils.InstrumentUtil
import com.amazon.android.apay.commonlibrary.interfaces.model.APayException
import com.amazon.android.apay.commonlibrary.interfaces.model.AmazonPaymentMetadataRequest
import com.amazon.android.apay.commonlibrary.interfaces.model.PaymentInstrumentType
import com.google.gson.Gson
import com.google.gson.JsonObject

/*
* Builds the Base64 encoded payment metadata for the requested payment instrument type.
* */

internal class PaymentMetaDataManager {

    fun getPaymentMetaData(
        amazonPaymentMetaDataRequest: AmazonPaymentMetadataRequest,
        activity: Activity
    ): String {
        // Every exception is caught here, including the APayException thrown for unsupported
        // types. The caller gets "" and must treat an empty result as failure, while the cause is
        // logged with reason code "420" and the full stack trace.
        return try {
            InstrumentUtil.addMetricEvent(
                "paymentMetaDataInitiated",
                "PaymentMetaData",
                activity
            )
            val paymentMetaData =
                getMetaDataForInstrument(amazonPaymentMetaDataRequest.paymentInstrumentType, activity)
            // paymentMetaData is already JSON text, so toJson wraps it as a quoted, escaped JSON
            // string literal, and that literal is what gets encoded.
            val paymentMetaDataString = Gson().toJson(paymentMetaData)
            // Base64.DEFAULT wraps output lines at 76 characters and ends with a newline, so the
            // result can hold line breaks.
            val paymentMetaDataByteArray = Base64.encode(paymentMetaDataString.toByteArray(Charsets.UTF_8), Base64.DEFAULT)
            val paymentMetaDataEncoded = paymentMetaDataByteArray.toString(Charsets.UTF_8)
            InstrumentUtil.addMetricEvent("paymentMetaDataFetched", "PaymentMetaData", activity)
            paymentMetaDataEncoded
        } catch (exception: Exception) {
            InstrumentUtil.addMetricEvent(
                "paymentMetadataException",
                "PaymentMetaData",
                activity,
                "420",
                exception.stackTraceToString()
            )
            ""
        }
    }

    private fun getMetaDataForInstrument(
        paymentInstrumentType: PaymentInstrumentType, activity: Activity
    ): String {
        // Types are matched by their getType() value; every non-wallet value reaches the throw
        // below.
        return if (PaymentInstrumentType.WALLET.getType() == paymentInstrumentType.getType()) {
            InstrumentUtil.addMetricEvent("walletUseCase", "PaymentMetaData", activity)
            buildWalletMetaData(activity, paymentInstrumentType)
        } else {
            InstrumentUtil.addMetricEvent(
                "paymentInstrumentNotSupported",
                "PaymentMetaData",
                activity
            )
            throw APayException(
                errorType = "Initialisation Error",
                "[InitializationException:PaymentMetaData] PaymentInstrumentType: ${paymentInstrumentType.getType()} is not supported"
            )
        }
    }

    private fun buildWalletMetaData(
        activity: Activity,
        paymentInstrumentType: PaymentInstrumentType
    ): String {

        val upiIntent = Intent()
        upiIntent.data = Uri.parse("upi://pay")
        upiIntent.addCategory(Intent.CATEGORY_BROWSABLE)
        val upiApps = AppDetailsFetcher.getAppDetails(
            activity,
            upiIntent
        )
        // Fetch the device binding details from the bound prefetch service.
        InstrumentUtil.addMetricEvent(
            "getDeviceBindingDetailsInvoked",
            "Device",
            activity
        )
        // When no service is connected, or the call returns null, response becomes "" and the
        // metadata is still built with empty device details.
        val response =
            PrefetchServiceConnection.boundAgreement?.fetchDetails(
                "PrefetchRequest(useCase='WALLET', intentType='getDeviceBindingDetails')"
            ) ?: ""
        // isBlank also counts a whitespace-only reply as empty for the metric, but the reply
        // itself is kept unchanged.
        if (response.isBlank()) {
            InstrumentUtil.addMetricEvent(
                "getDeviceBindingDetailsEmptyResponseReceived",
                "Device",
                activity
            )
        }
        // Build the final metadata JSON
        val gson = Gson()

        val jsonObject = JsonObject()
        jsonObject.add("appDetails", gson.toJsonTree(upiApps).asJsonArray)
        // The reply is stored as a string property, so any JSON it contains ends up escaped inside
        // the outer object.
        jsonObject.addProperty("deviceDetails", response)

        return Gson().toJson(jsonObject)
    }
}
