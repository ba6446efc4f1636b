package com.amazon.android.apay.commonlibrary.commonlib.exception

import android.app.Activity
import com.amazon.android.apay.commonlibrary.commonlib.utils.InstrumentUtil

/**
 * This class helps to capture crash events
 * @param context is the activity of the relevant page that generated the event
 */
class ApayUncaughtExceptionHandler(
    val context: Activity? = null,
    val stitchingId: String? = null
) : Thread.UncaughtExceptionHandler {
    // saving the original crash handler to a variable
    val defaultHandler: Thread.UncaughtExceptionHandler? =
        Thread.getDefaultUncaughtExceptionHandler()

    /**
     * Reporting and finishing the activity are done on a best-effort basis. The finally block
     * always hands the crash to the handler that was installed before this one, so the process
     * still terminates normally.
     */
    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        try {
            InstrumentUtil.addMetricEvent("CrashOccurred", "BusinessMetrics", stitchingId)
            InstrumentUtil.logCrashEvents(throwable, stitchingId)
            context?.finish()
        } catch (exception: Exception) {
            // the original crash is still handed to the default handler below
        } finally {
            // restore default crash handler - Fall back strategy
            Thread.setDefaultUncaughtExceptionHandler(defaultHandler)
            defaultHandler?.uncaughtException(thread, throwable)
        }
    }
}
