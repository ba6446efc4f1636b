/*
 * Sends metric and crash events to KuberMetricEventsLogger and CrashEventsLogger through two
 * paths. The overload that takes a Context gets a logger through getInstance on each call, with no
 * merchant id, so it can be used before init. The other overloads and logCrashEvents use the
 * fields that init sets, and they do nothing until init has run.
 */
package com.amazon.android.apay.commonlibrary.commonlib.utils

import android.content.Context
import com.amazon.android.apay.commonlibrary.instrumentationlib.logger.CrashEventsLogger
import com.amazon.android.apay.commonlibrary.instrumentationlib.logger.KuberMetricEventsLogger
import com.amazon.android.apay.commonlibrary.interfaces.model.ClientSdkData
import org.json.JSONObject

object InstrumentUtil {

    private var metricEventsLogger: KuberMetricEventsLogger? = null
    private var crashEventsLogger: CrashEventsLogger? = null

    fun init(context: Context, merchantId : String) {
        metricEventsLogger = KuberMetricEventsLogger.getInstance(
            buildClientSdkData(context, merchantId)
        )
        // buildClientSdkData runs a second time here, so the two loggers get separate
        // ClientSdkData objects built from the same inputs.
        crashEventsLogger = CrashEventsLogger(buildClientSdkData(context, merchantId))
    }

    fun addMetricEvent(
        event: String,
        operationName : String,
        context: Context,
        reasonCode: String? = null,
        stackTrace: String? = null
    ) {
        val metricService = KuberMetricEventsLogger.getInstance(
            buildClientSdkData(context, null)
        )
        // A reason code and stack trace are forwarded only when both are non-empty. For example,
        // reasonCode "420" with a null stackTrace records a plain event, and the code is dropped.
        if (!reasonCode.isNullOrEmpty() && !stackTrace.isNullOrEmpty()) {
            metricService.addMetricEvent(
                event = event,
                operationName = operationName,
                reasonCode = reasonCode,
                stackTrace = stackTrace
            )
        } else {
            metricService.addMetricEvent(
                event = event,
                operationName = operationName
            )
        }
    }

    fun addMetricEvent(
        event: String,
        operationName: String,
        stitchingId: String? = null
    ) {
        // The safe call drops the event silently while init has not yet set the logger.
        metricEventsLogger?.addMetricEvent(
            event = event,
            operationName = operationName,
            stitchingId = stitchingId
        )
    }

    fun addMetricEvent(
        event: String,
        operationName: String,
        reasonCode : String,
        stackTrace: String,
        stitchingId: String? = null
    ) {
        metricEventsLogger?.addMetricEvent(
            event = event,
            operationName = operationName,
            reasonCode = reasonCode,
            stackTrace = stackTrace,
            stitchingId = stitchingId
        )
    }

    fun logCrashEvents(throwable : Throwable, stitchingId: String? = null) {
        crashEventsLogger?.logCrashEvent(throwable, stitchingId)
    }

    /**
     * A non-null merchantId is wrapped as JSON text, so "m1" becomes {"MerchantId":"m1"}. A null
     * merchantId passes null for that argument.
     */
    fun buildClientSdkData(context: Context, merchantId : String?): ClientSdkData {
        return ClientSdkData(
            "YOUR_CLIENT_ID",
            context,
            "com.amazon.android.apay.commonlibrary",
            "L.1.0.0",
            merchantId?.let {
                JSONObject().apply {
                    put("MerchantId", it)
                }.toString()
            }
        )
    }

}
