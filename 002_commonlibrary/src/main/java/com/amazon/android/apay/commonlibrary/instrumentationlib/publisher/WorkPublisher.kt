package com.amazon.android.apay.commonlibrary.instrumentationlib.publisher

import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import com.amazon.android.apay.commonlibrary.interfaces.model.ClientSdkData

public class WorkPublisher(private val clientSdkData: ClientSdkData) {
    /**
     * Shared WorkManager so callers can enqueue the requests built here under their own unique
     * names.
     */
    public val workManager = WorkManager.getInstance(clientSdkData.context)

    /**
     * This method creates a work request builder for the given worker class and event type,
     * and Input data with the given event to be sent to worker.
     */
    public fun createWorkRequest(workerClass: Class<out Worker>, eventType: String): OneTimeWorkRequest.Builder {
        // The work runs only with a connected network, and the worker receives the event type plus
        // client identity fields as input data.
        val builder =  OneTimeWorkRequest.Builder(workerClass)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setInputData(
                Data.Builder()
                    .putString("event",eventType)
                    .putString("clientId",clientSdkData.clientId)
                    .putString("clientSdkName", clientSdkData.appName)
                    .putString("clientSdkVersion", clientSdkData.appVersion)
                    .putString("clientAdditionalMetadata", clientSdkData.appMetadata)
                    .build()
            )
        // The builder is returned unbuilt so callers can still add options such as an initial
        // delay.
        return builder

    }
}
