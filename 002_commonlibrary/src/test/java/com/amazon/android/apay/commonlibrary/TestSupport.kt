/*
 * Gets a fresh host from Host.initWorkManager, calls clear on the metric, crash and
 * security-provider objects, then calls InstrumentUtil.init with the app and MERCHANT_1, in the
 * order its doc comment gives; PaymentMetadataTest calls it before each test.
 */
package com.amazon.android.apay.commonlibrary

import android.app.Application
import com.amazon.android.apay.commonlibrary.commonlib.utils.InstrumentUtil
import com.amazon.android.apay.commonlibrary.instrumentationlib.logger.CrashEventsLogger
import com.amazon.android.apay.commonlibrary.instrumentationlib.logger.KuberMetricEventsLogger
import com.amazon.android.apay.commonlibrary.instrumentationlib.utils.SecurityProviderInitializer
import testsupport.Host

object TestSupport {
    /** The host (see Host.initWorkManager), then the loggers as the library's caller initialises them. */
    fun initHost(): Application {
        val app = Host.initWorkManager()
        KuberMetricEventsLogger.clear()
        CrashEventsLogger.clear()
        SecurityProviderInitializer.clear()
        InstrumentUtil.init(app, "MERCHANT_1")
        return app
    }
}
