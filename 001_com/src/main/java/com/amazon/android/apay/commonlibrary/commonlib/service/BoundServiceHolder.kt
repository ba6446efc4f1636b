package com.amazon.android.apay.commonlibrary.commonlib.service

import DrabeLio.DrabeLioInterface
import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.os.IBinder
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * The connection to the prefetch service: on connect it asks the service for the device details
 * off the main thread and persists the answer for later reads.
 */
class BoundServiceHolder(private val context: Context) : ServiceConnection {

    companion object {
        @JvmStatic
        @Volatile
        var isServiceConnected = false

        /** The service's JSON answer, whose responseValue is Base64 of the device details. */
        @JvmStatic
        @Volatile
        var deviceDetailsFuture: Future<String>? = null
    }

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        // A new single-thread executor per connection. Calling shutdown right after submit still
        // lets the queued task run, and the thread ends once it finishes.
        val executor = Executors.newSingleThreadExecutor()
        deviceDetailsFuture = executor.submit(Callable {
            val answer = DrabeLioInterface.Stub.StubProxy(service)
                .sendMessage("PrefetchRequest(useCase='WALLET', intentType='getDeviceBindingDetails')")
            // The answer is written before the callable returns, so once get() returns, the
            // preference already holds it.
            context.getSharedPreferences("AMAZON_DEVICE_DETAILS_FILE", Context.MODE_PRIVATE)
                .edit().putString("AMAZON_DEVICE_DETAILS", answer).apply()
            answer
        })
        executor.shutdown()
        // This is set right after submitting, so the flag can be true while deviceDetailsFuture is
        // still pending.
        isServiceConnected = true
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        isServiceConnected = false
    }
}
