package com.amazon.android.apay.commonlibrary.commonlib.manager

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.util.Base64
import com.amazon.android.apay.commonlibrary.commonlib.service.BoundServiceHolder
import com.amazon.android.apay.commonlibrary.commonlib.utils.AppDetailsProvider
import com.amazon.android.apay.commonlibrary.commonlib.utils.InstrumentUtil
import com.amazon.android.apay.commonlibrary.interfaces.model.AmazonPayTransactionMetadataRequest
import com.amazon.android.apay.commonlibrary.interfaces.model.AppDetails
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.Future

internal class PaymentMetaDataManager {
    private var appConfigManager: AppConfigManager = AppConfigManager()

    /**
     * The encoded JSON has the shape {"appDetails":[...],"deviceDetails":{...}}. URL_SAFE swaps +
     * and / for - and _, and NO_PADDING with NO_WRAP drops trailing = signs and line breaks, so
     * the result is a single line. Any exception logs a failure metric and yields an empty string.
     */
    fun getPaymentMetaData(amazonPayTransactionMetaDataRequest: AmazonPayTransactionMetadataRequest, activity: Activity): String {
        return try {
            val paymentMetaDataJson =
                buildMetaDataJson(activity, amazonPayTransactionMetaDataRequest)
            val base64EncodedString = Base64.encode(paymentMetaDataJson.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
            InstrumentUtil.addMetricEvent(
                "paymentMetaDataFetched",
                "PaymentMetaData",
                activity
            )
            String(base64EncodedString)
        } catch (e: Exception) {
            InstrumentUtil.addMetricEvent(
                "paymentMetadataException",
                "PaymentMetaData",
                activity,
                "420",
                e.stackTraceToString()
            )
            ""
        }
    }

    private fun buildMetaDataJson(
        activity: Activity,
        amazonPayTransactionMetaDataRequest: AmazonPayTransactionMetadataRequest
    ): String {

        val intent = Intent()
        intent.data = Uri.parse("upi://pay")
        intent.addCategory(Intent.CATEGORY_BROWSABLE)

        val gson = Gson()
        val metaDataJson: JsonObject = JsonObject()
        val appDetails: JsonArray = gson.toJsonTree(getAppDetails(activity, intent)).asJsonArray
        metaDataJson.add("appDetails", appDetails)

        val deviceDetailsString =
            getDeviceDetails(activity, amazonPayTransactionMetaDataRequest)
        // Parsing the string back into a JsonElement nests device details as JSON rather than as
        // an escaped string. A malformed string makes this throw, and getPaymentMetaData catches
        // that.
        val deviceDetails: JsonElement = gson.fromJson(deviceDetailsString, JsonElement::class.java)
        metaDataJson.add("deviceDetails", deviceDetails)
        return Gson().toJson(metaDataJson)
    }

    private fun getAppDetails(activity: Activity, intent: Intent): List<AppDetails> {
        try {
            // No merchant id is available on this path, so the config lookup uses "UNKNOWN".
            val configMap =
                appConfigManager.getConfigData(activity.applicationContext, "UNKNOWN")
            val size: Int = configMap.getInt("maxSizeOfAppDetailsList")
            // A cap of 0 skips the package manager query entirely. Otherwise take keeps the first
            // entries in query order, e.g. five matching apps with a cap of 3 give the first
            // three. A negative cap makes take throw, which lands in the catch below and gives an
            // empty list.
            if (size == 0)
                return emptyList()
            return AppDetailsProvider.queryAppDetails(activity, intent).take(size)
        } catch (e: Exception) {
            InstrumentUtil.addMetricEvent(
                "getAppDetailsException",
                "PaymentMetaData",
                activity,
                "420",
                e.stackTraceToString()
            )
            return ArrayList<AppDetails>()
        }
    }

    private fun getDeviceDetails(
        activity: Activity,
        amazonPayTransactionMetaDataRequest: AmazonPayTransactionMetadataRequest
    ): String {
        try {
            if (!BoundServiceManager.isMshopInstalled) {
                InstrumentUtil.addMetricEvent(
                    "PaymentMetaData",
                    "getDeviceDetailsMshopNotInstalled",
                    activity
                )
                return "{}"
            }

            // The storage read starts before the bound-service wait so both run in parallel and
            // the fallback is usually ready when needed. The future is null when the executor
            // could not be set up, and then no storage fallback happens.
            val persistedDeviceDetailsFuture: Future<String>? = fetchPersistedDetailsAsync(activity)

            // The merchant id is read from the request data only when the MERCHANT_ID key exists
            // and is otherwise null. It selects the config whose timeOutInMillisForDeviceDetails
            // bounds the wait below.
            val merchantId: String? =
                amazonPayTransactionMetaDataRequest.data?.takeIf { it.containsKey("MERCHANT_ID") }?.get("MERCHANT_ID") as String?

            val deviceDetailsTimeout: Long = appConfigManager.getConfigData(activity.applicationContext, merchantId).getLong("timeOutInMillisForDeviceDetails")
            // A non-null live result wins over persisted data, even when the background read has
            // also finished.
            val realTimeDetailsFromBoundService: String? = getRealTimeDeviceDetails(activity, deviceDetailsTimeout)

            if (realTimeDetailsFromBoundService != null) {
                InstrumentUtil.addMetricEvent(
                    "PaymentMetaData",
                    "getDeviceDetailsReady",
                    activity
                )
                return realTimeDetailsFromBoundService
            }

            if (persistedDeviceDetailsFuture != null) {
                // get blocks until the background read ends. If that read threw, get throws
                // ExecutionException and the catch below returns an empty object.
                val persistedDeviceDetails: String = persistedDeviceDetailsFuture.get()
                InstrumentUtil.addMetricEvent(
                    "PaymentMetaData",
                    "deviceDetailsReturnedFromPersistentStorage",
                    activity
                )
                return persistedDeviceDetails
            }
            return "{}"
        } catch (e: Exception) {
            InstrumentUtil.addMetricEvent(
                "getDeviceDetailsException",
                "PaymentMetaData",
                activity,
                "420",
                e.stackTraceToString()
            )
            return "{}"
        }
    }

    private fun fetchPersistedDetailsAsync(activity: Activity): Future<String>? {
        try {
            val executor = Executors.newSingleThreadExecutor()

            // Create a Future<String> object that performs background operations to fetch and decode the persisted
            // device details and returns the decoded data wrapped inside a Future object.
            val persistedDataFuture: Future<String> =
                executor.submit(Callable { readPersistedDeviceDetails(activity) })
            // The submitted read still runs; the thread ends once it is done.
            executor.shutdown()

            return persistedDataFuture
        } catch (e: Exception) {
            return null
        }
    }

    private fun getRealTimeDeviceDetails(activity: Activity, timeoutMillis: Long): String? {
        // Readiness needs the service flag, a non-null future and a completed future, so once past
        // this block the get below returns without waiting.
        if (!isBoundServiceConnected()) {
            try {
                // Block the executable code until the service is connected or timeout occurs
                val startTime = System.currentTimeMillis()
                // This polls every 10 ms, e.g. a 500 ms timeout allows about 50 checks. An
                // interrupt ends the wait early and falls through to the final check.
                while (System.currentTimeMillis() - startTime < timeoutMillis && !isBoundServiceConnected()) {
                    Thread.sleep(10) // A delay of 10ms is used to prevent a busy-waiting loop.
                }
            } catch (e: InterruptedException) {
                InstrumentUtil.addMetricEvent(
                    "PaymentMetaData",
                    "boundServiceConnectionInterrupted",
                    activity
                )
            }

            // This check runs after the wait, whether it ended by timeout, by interrupt or because
            // the service became ready.
            if (!isBoundServiceConnected()) {
                InstrumentUtil.addMetricEvent(
                    "PaymentMetaData",
                    "getDeviceDetailsNotReady",
                    activity
                )
                return null
            }
        }

        // The requested data is processed by the bound service mShop and delivered asynchronously through a Future.
        val realTimeDataFuture: Future<String> = BoundServiceHolder.deviceDetailsFuture!!

        // The realTimeData is the JSON response of the bound service mShop; its responseValue is Base64-encoded
        val realTimeData: String = realTimeDataFuture.get()
        InstrumentUtil.addMetricEvent(
            "PaymentMetaData",
            "getDeviceDetailsReady",
            activity
        )
        val gson = Gson()

        val jsonRealTimeData: JsonObject =
            gson.fromJson(realTimeData, JsonObject::class.java)
        val encodedRealTimeDeviceDetails =
            jsonRealTimeData.get("responseValue").toString()
        // If responseValue is missing or the decoded text is malformed, this throws up to
        // getDeviceDetails, which then returns an empty object instead of trying the persisted
        // copy.
        return decodeBase64(encodedRealTimeDeviceDetails)
    }

    private fun isBoundServiceConnected (): Boolean {

        val realTimeDataFuture = BoundServiceHolder.deviceDetailsFuture
        return BoundServiceHolder.isServiceConnected && realTimeDataFuture != null && realTimeDataFuture.isDone
    }

    private fun decodeBase64(string: String): String {
        // Base64.DEFAULT expects the standard alphabet, and the decoded bytes become text in the
        // platform default charset.
        return String(Base64.decode(string.toByteArray(), Base64.DEFAULT))
    }

    /**
     * This runs on the executor thread. The stored value uses the same envelope as the live
     * service response: a JSON object whose responseValue holds Base64 text.
     */
    private fun readPersistedDeviceDetails(activity: Activity): String {
        // Read device details from the persistent storage
        val sharedPreferences: SharedPreferences =
            activity.getSharedPreferences("AMAZON_DEVICE_DETAILS_FILE", Context.MODE_PRIVATE)
        val encodedPersistedDeviceDetailsJson: String? =
            sharedPreferences.getString("AMAZON_DEVICE_DETAILS", null)

        // Return empty results if the details are not found in the persistent storage
        if (encodedPersistedDeviceDetailsJson == null) {
            return "{}"
        }

        // encodedPersistedDeviceDetails is the Base64-encoded string data retrieved from the persistent storage
        val encodedPersistedDeviceDetails: String =
            Gson().fromJson(encodedPersistedDeviceDetailsJson, JsonObject::class.java)
                .get("responseValue").toString()

        // Decode the Base64-encoded persisted device details and return the decoded data
        val decodedPersistedDeviceDetails = decodeBase64(encodedPersistedDeviceDetails)

        val decodedPersistedDeviceDetailsJson: JsonObject =
            Gson().fromJson(decodedPersistedDeviceDetails, JsonObject::class.java)
        // This marks the result as coming from storage rather than the live service, and the flag
        // is the string "true", not a JSON boolean. Decoded text that is not a JSON object makes
        // fromJson throw, which then surfaces from the future's get.
        decodedPersistedDeviceDetailsJson.addProperty("isStale", "true")
        return decodedPersistedDeviceDetailsJson.toString()
    }
}
