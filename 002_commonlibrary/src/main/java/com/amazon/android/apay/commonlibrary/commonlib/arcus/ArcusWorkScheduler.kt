package com.amazon.android.apay.commonlibrary.commonlib.arcus

import android.content.Context
import androidx.work.Operation
import androidx.work.WorkManager
import com.amazon.android.apay.commonlibrary.commonlib.utils.InstrumentUtil

/**
 * Represents the work of scheduling the periodic request.
 *
 * @param context The current calling context.
 */
class ArcusWorkScheduler(val context: Context) {
    /**
     * WorkManager.getInstance needs WorkManager to be initialized for this application context.
     */
    val workManager = WorkManager.getInstance(context)

    /**
     * This method is used to cancel next arcus periodic request.
     */
    fun cancelPeriodicRequest(): Operation {
        InstrumentUtil.addMetricEvent(
            "periodicRequestCancelled",
            "ArcusConfig",
            context
        )
        // The name must stay "AppConfigWorker" to match the unique work name used when enqueueing,
        // otherwise nothing is cancelled.
        return workManager.cancelUniqueWork("AppConfigWorker")
    }
}
