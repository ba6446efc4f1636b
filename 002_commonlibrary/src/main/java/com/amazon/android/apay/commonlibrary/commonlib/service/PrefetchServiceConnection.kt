/*
 * Holds the binder of a prefetch agreement service in a companion field that is shared across the
 * process, so callers without this connection object, such as the payment metadata builder, can
 * use it. Connecting sets the field through Stub.asInterface, and disconnecting clears it back to
 * null. Each event is first recorded as a metric. The field is static, so whichever instance
 * reported most recently decides its value.
 */
package com.amazon.android.apay.commonlibrary.commonlib.service

import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.os.IBinder
import com.amazon.android.apay.commonlibrary.commonlib.utils.InstrumentUtil
import prefetchAgreement.PrefetchAgreementInterface

class PrefetchServiceConnection(private val appContext: Context) : ServiceConnection {

    companion object {
        /**
         * Interface of the bound prefetch agreement service; null while no service is connected.
         */
        @JvmStatic
        var boundAgreement: PrefetchAgreementInterface? = null
    }

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        InstrumentUtil.addMetricEvent(
            "boundOnServiceConnected",
            "BoundService",
            appContext
        )
        // The generated AIDL asInterface returns null for a null binder, which leaves the field
        // null.
        boundAgreement = PrefetchAgreementInterface.Stub.asInterface(service)
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        InstrumentUtil.addMetricEvent(
            "boundOnServiceDisConnected",
            "BoundService",
            appContext
        )
        boundAgreement = null
    }
}
