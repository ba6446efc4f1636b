/*
 * Runs one background sync of the remote configuration for the resolved merchant and records
 * start, completion or failure as metric events. The sync callback can reschedule this worker
 * periodically.
 */
package com.amazon.android.apay.commonlibrary.commonlib.arcus

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.amazon.android.apay.commonlibrary.commonlib.utils.ArcusClientProvider
import com.amazon.android.apay.commonlibrary.commonlib.utils.InstrumentUtil

/**
 * This class represents the work executed by the scheduler.
 * @param context for the application context.
 * @param workerParams for the worker params.
 */
class AppConfigWorker(
    val context: Context,
    workerParams: WorkerParameters
) : Worker(context,
    workerParams) {

    override fun doWork(): Result {
        return try {
            val arcusClientProvider = ArcusClientProvider.instance
            val merchantId = arcusClientProvider.resolveMerchantId(context)

            InstrumentUtil.addMetricEvent(
                "arcusWorkerInitiated",
                "ArcusWorker",
                context,
                merchantId
            )

            // The result reaches ArcusConfigCallback. It replaces the periodic schedule when the
            // configuration changed and cancels it after a failure or a throttle.
            arcusClientProvider.createConfigClient(context, merchantId)
                .sync(
                    ArcusConfigCallback(
                        context
                    )
                )

            InstrumentUtil.addMetricEvent(
                "arcusWorkerCompleted",
                "ArcusWorker",
                context,
                merchantId
            )
            // Success means only that sync returned without throwing.
            Result.success()
        } catch (exception: Exception) {
            // The merchant id may not be resolved when the failure happens, so no merchant id is
            // passed with this event.
            InstrumentUtil.addMetricEvent(
                "arcusWorkerException",
                "ArcusWorker",
                context,
                "404",
                exception.stackTraceToString()
            )
            // Any exception ends the run as failure rather than retry, so the linear backoff set
            // in the work request is not applied.
            Result.failure()
        }
    }
}
