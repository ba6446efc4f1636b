package com.amazon.android.apay.commonlibrary

import android.app.Application
import com.amazon.android.apay.commonlibrary.commonlib.utils.InstrumentUtil
import testsupport.Host

/**
 * Every test's setUp calls this before any library call, so the host and loggers exist first.
 */
object TestSupport {
    /** The host (see Host.initWorkManager), then the loggers as the library's caller initialises them. */
    fun initHost(): Application {
        val app = Host.initWorkManager()
        InstrumentUtil.initWithReset(app, "MERCHANT_1")
        return app
    }
}
