/*
 * Builds WorkManager one-time requests for a worker class the caller chooses, with the event type
 * and the client's token, library name, version and metadata JSON as input data. The builder comes
 * back unbuilt, so the caller can add to it before building.
 */
package com.amazon.android.apay.commonlibrary.instrumentationlib.publisher

import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import com.amazon.android.apay.commonlibrary.interfaces.model.ClientSdkData

class EventsPublisher(private val clientSdkData: ClientSdkData) {
    /**
     * Obtained from the client's context when the publisher is constructed, so constructing one
     * needs WorkManager to be available for that context.
     */
    val workManager: WorkManager = WorkManager.getInstance(clientSdkData.context)

    /**
     * An unbuilt request that runs on a connected network, with the event type and the client's
     * identity as input data.
     */
    fun createOneTimeWorkRequest(workerClass: Class<out Worker>, eventType: String): OneTimeWorkRequest.Builder {
        // Null library name, version or metadata are put into the Data as null strings. The work
        // waits until a network is connected.
        return OneTimeWorkRequest.Builder(workerClass)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setInputData(
                Data.Builder()
                    .putString("event", eventType)
                    .putString("clientId", clientSdkData.clientToken)
                    .putString("clientSdkName", clientSdkData.libraryName)
                    .putString("clientSdkVersion", clientSdkData.libraryVersion)
                    .putString("clientAdditionalMetadata", clientSdkData.metadataJson)
                    .build()
            )
    }
}
