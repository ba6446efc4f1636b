package com.amazon.android.apay.commonlibrary.commonlib.exception

import android.app.Activity
import com.amazon.android.apay.commonlibrary.commonlib.utils.InstrumentUtil

/*
    Uncaught exception handler that emits crash metrics and events for crashes involving this
    library, then forwards to the previous default handler.
 */

class ApayUncaughtExceptionHandler(
    var context: Activity? = null,
    var stitchingId: String? = null
) : Thread.UncaughtExceptionHandler {
    /**
     * Captured when this handler is constructed, so it must be created before being installed as
     * the default handler.
     */
    var prevDefaultExceptionHandler: Thread.UncaughtExceptionHandler? = Thread.getDefaultUncaughtExceptionHandler()
        private set

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        try {
            // Only throwables whose text or stack trace mentions this library's package emit crash
            // metrics and events.
            if (throwable.stackTraceToString().contains("com.amazon.android.apay.commonlibrary"))
            {
                InstrumentUtil.addMetricEvent("CrashOccurred", "BusinessMetrics", stitchingId)
                InstrumentUtil.logCrashEvents(throwable,stitchingId)

            }
            // Finishing the activity, and any failure while instrumenting, is swallowed so the
            // previous handler below still runs.
            context?.finish()
        } catch (ex: Exception) {
            //Ignored; the previous default handler is still invoked below.
        } finally {
            // Restores the previous default handler before forwarding to it.
            Thread.setDefaultUncaughtExceptionHandler(this.prevDefaultExceptionHandler)
            prevDefaultExceptionHandler?.uncaughtException(thread, throwable)
        }
    }

    /**
     * After tearDown, uncaught exceptions are no longer forwarded, since the previous handler is
     * null.
     */
    fun tearDown() {
        this.context = null
        this.prevDefaultExceptionHandler = null
        stitchingId = null
    }

}
