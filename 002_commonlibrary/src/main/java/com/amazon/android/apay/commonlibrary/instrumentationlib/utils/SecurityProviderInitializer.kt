/*
 * Gives the shared instance a random identifier and, when it is constructed, enqueues a one-time
 * worker under a fixed unique name. The companion's SingletonHolder makes construction, and so
 * that enqueue, happen once until cleared.
 */
package com.amazon.android.apay.commonlibrary.instrumentationlib.utils

import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import com.amazon.android.apay.commonlibrary.instrumentationlib.worker.SecurityProviderWorker
import com.amazon.android.apay.commonlibrary.interfaces.model.ClientSdkData
import java.util.UUID

class SecurityProviderInitializer(clientSdkData: ClientSdkData) {
    /**
     * A new value is generated whenever a new instance is built, so the identifier changes after
     * clear().
     */
    private val instanceId = UUID.randomUUID().toString()
    private val workManager = WorkManager.getInstance(clientSdkData.context)

    init {
        enqueueWorker(SecurityProviderWorker::class.java)
    }

    fun getInstanceId(): String {
        return instanceId
    }

    fun enqueueWorker(workerClass: Class<out Worker>) {
        val request = OneTimeWorkRequest.Builder(workerClass).build()
        // REPLACE cancels any pending work with this name before enqueuing the new request.
        workManager.enqueueUniqueWork(
            "GooglePlayServicesSecurityProviderWorker",
            ExistingWorkPolicy.REPLACE,
            request
        )
    }

    companion object  : SingletonHolder<SecurityProviderInitializer, ClientSdkData>(::SecurityProviderInitializer)
}
