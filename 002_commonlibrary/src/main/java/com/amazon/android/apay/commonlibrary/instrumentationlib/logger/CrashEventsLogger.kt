/*
 * Turns a Throwable into a JSON crash event, stores it as a file through EventFileStore, and asks
 * WorkManager to run EventsPublisherWorker for crash events. Each call builds the JSON, trims
 * older crash files, writes the new file, and only then enqueues the publish job.
 */
package com.amazon.android.apay.commonlibrary.instrumentationlib.logger

import androidx.work.ExistingWorkPolicy

import com.amazon.android.apay.commonlibrary.instrumentationlib.publisher.WorkPublisher
import com.amazon.android.apay.commonlibrary.instrumentationlib.utils.FileRotationUtils
import com.amazon.android.apay.commonlibrary.instrumentationlib.utils.SecurityProviderInitializer
import com.amazon.android.apay.commonlibrary.instrumentationlib.utils.SingletonHolder
import com.amazon.android.apay.commonlibrary.instrumentationlib.worker.EventsPublisherWorker
import com.amazon.android.apay.commonlibrary.instrumentationlib.writer.EventFileStore
import com.amazon.android.apay.commonlibrary.interfaces.model.ClientSdkData

import java.sql.Timestamp

import org.json.JSONObject

class CrashEventsLogger(clientSdkData: ClientSdkData) {
    /**
     * The session id is read once, at construction, and is reused in every event and file name
     * from this instance.
     */
    private val sessionId: String = SecurityProviderInitializer.getInstance(clientSdkData).getInstanceId()

    private val eventWriter = EventFileStore(clientSdkData.context)
    private val eventsPublisher = WorkPublisher(clientSdkData)

    companion object: SingletonHolder<CrashEventsLogger, ClientSdkData>(::CrashEventsLogger)
    fun logCrashEvent(throwable: Throwable, stitchingId: String? = null) {
        // Any Exception from these steps is dropped, so logging a crash does not throw to the
        // caller.
        try {
            val timestamp = Timestamp(System.currentTimeMillis()).toString()
            val stackTrace = throwable.stackTraceToString()
            val crashEvent = JSONObject().apply {
                put("sessionId", sessionId)
                // When stitchingId is null, the key is left out rather than written as JSON null.
                stitchingId?.let { put("stitchingId", it) }
                put("timestamp", timestamp)
                put("stackTrace", stackTrace)
            }

            val eventJson = crashEvent.toString()
            // Trim old crash event files if needed
            val existingEvents = eventWriter.listFiles("CrashEvent")
            FileRotationUtils.trimOldestFiles(existingEvents, eventWriter, 30, "CrashEvent")
            // Write the crash event to file
            val fileName = "CrashEvent-${sessionId}.log"
            // The file name depends only on sessionId, so repeated crashes from one instance reuse
            // the same name. The enqueue that follows uses REPLACE under a fixed name, so any
            // pending publish job is replaced.
            eventWriter.writeFile(fileName, eventJson, "CrashEvent")
            // Enqueue the work to publish the crash event
            eventsPublisher.createWorkRequest(EventsPublisherWorker::class.java, "CrashEvent")
                .build()
                .let { request ->
                    eventsPublisher.workManager.enqueueUniqueWork(
                        "CrashEventsRecordsPublisherWorker",
                        ExistingWorkPolicy.REPLACE,
                        request
                    )
                }
        } catch (ex: Exception) {
        }
    }
}
