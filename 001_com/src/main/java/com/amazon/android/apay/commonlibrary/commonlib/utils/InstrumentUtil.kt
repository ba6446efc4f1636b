/*
 * Holds the metric and crash loggers for the library and routes events to them. init builds both
 * from client data tagged with a merchant id, and initWithReset calls clear on both logger classes
 * before running init again. The overloads without a context write through the stored logger and
 * do nothing before init. The context overload fetches a logger on every call with no merchant id,
 * so it also works before init.
 */
package com.amazon.android.apay.commonlibrary.commonlib.utils

import android.content.Context
import com.amazon.android.apay.commonlibrary.instrumentationlib.logger.CrashEventsLogger
import com.amazon.android.apay.commonlibrary.instrumentationlib.logger.KuberMetricEventsLogger
import com.amazon.android.apay.commonlibrary.interfaces.model.ClientSdkData
import org.json.JSONObject

internal object InstrumentUtil {

    private const val LIBRARY_VERSION: String = "L.2.0.0"
    private const val LIBRARY_NAME: String = "com.amazon.android.apay.commonlibrary"
    private const val ODIN_PROD_TOKEN: String = "YOUR_CLIENT_TOKEN"

    private var kuberLogger: KuberMetricEventsLogger? = null
    private var crashLogger: CrashEventsLogger? = null

    @JvmStatic
    fun init(context: Context, merchantId: String) {
        kuberLogger = KuberMetricEventsLogger.getInstance(createClientSdkData(context,  merchantId))
        crashLogger = CrashEventsLogger(createClientSdkData(context,  merchantId))
    }

    @JvmStatic
    fun initWithReset(context: Context, merchantId: String) {
        KuberMetricEventsLogger.clear()
        CrashEventsLogger.clear()
        init(context, merchantId)
    }

    @JvmStatic
    fun addMetricEvent(event: String, operationName: String, context: Context, reasonCode: String? = null, stackTrace: String? = null) {
        //In case instrumentation is received before Amazon Pay SDK is initialized then MerchantID is not available.
        val kuberLoggerLocal = KuberMetricEventsLogger.getInstance(createClientSdkData(context,  null))
        // The reason code and stack trace are sent only as a pair, and if either is null or empty
        // both are dropped. For example, reason "420" with an empty stack trace logs only the
        // event and operation name.
        if (reasonCode.isNullOrEmpty() || stackTrace.isNullOrEmpty()) {
            kuberLoggerLocal.addMetricEvent(event, operationName)
        } else {
            kuberLoggerLocal.addMetricEvent(event, operationName, reasonCode, stackTrace)
        }
    }

    @JvmStatic
    fun addMetricEvent(event: String, operationName: String, stitchingId: String? = null) {
        kuberLogger?.addMetricEvent(event, operationName, stitchingId)
    }

    @JvmStatic
    fun addMetricEvent(event: String, operationName: String, reasonCode: String, stackTrace: String, stitchingId: String? = null) {
        kuberLogger?.addMetricEvent(event, operationName, reasonCode, stackTrace, stitchingId)
    }

    /**
     * Logs a crash event through the crash events logger, if it has been initialized.
     *
     * @param throwable      The Throwable representing the crash event.
     * @param stitchingId    Optional parameter for stitching ID, if not provided, it will be set to null.
     */
    fun logCrashEvents(throwable: Throwable, stitchingId: String? = null) {
        crashLogger?.logCrashEvent(throwable, stitchingId)
    }

    private fun createClientSdkData(context: Context, merchantId: String?): ClientSdkData {
        // A merchant id becomes the metadata JSON {"MerchantId":"<id>"}. A null id leaves the
        // metadata null, which is how the context-taking addMetricEvent sends events without one.
        val JSONMetaData:String? = if (merchantId != null){
            val metaJson = JSONObject()
            metaJson.put("MerchantId", merchantId)
            metaJson.toString()
        } else {
            null
        }
        return ClientSdkData(
            clientToken = ODIN_PROD_TOKEN,
            context = context,
            libraryName = LIBRARY_NAME,
            libraryVersion = LIBRARY_VERSION,
            metadataJson = JSONMetaData
        )
    }
}
