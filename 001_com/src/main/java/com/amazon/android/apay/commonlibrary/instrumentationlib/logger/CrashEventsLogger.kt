/*
 * Writes one JSON crash record (session id, optional stitching id, timestamp and stack trace) to a
 * per-session file, then queues a background publish of crash files. Each call clears old crash
 * files first, writes the new record and replaces any pending crash publish job with a new one.
 * The session id is read once when the logger is built, so every crash from one instance is tagged
 * with it.
 */
package com.amazon.android.apay.commonlibrary.instrumentationlib.logger

import androidx.work.ExistingWorkPolicy
import com.amazon.android.apay.commonlibrary.instrumentationlib.publisher.EventsPublisher
import com.amazon.android.apay.commonlibrary.instrumentationlib.utils.FileCleanupUtils
import com.amazon.android.apay.commonlibrary.instrumentationlib.utils.SessionManager
import com.amazon.android.apay.commonlibrary.instrumentationlib.utils.SingletonHolder
import com.amazon.android.apay.commonlibrary.instrumentationlib.worker.EventsPublisherWorker
import com.amazon.android.apay.commonlibrary.instrumentationlib.writer.EventFileWriter
import com.amazon.android.apay.commonlibrary.interfaces.model.ClientSdkData
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class CrashEventsLogger(clientSdkData: ClientSdkData)  {
    /**
     * Read once at construction and reused for every record and for the file name.
     */
    private val sessionId = SessionManager.getInstance(clientSdkData).getSessionId()
    private val fileWriter = EventFileWriter(clientSdkData.context)
    private val publisher = EventsPublisher(clientSdkData)


    fun logCrashEvent(throwable: Throwable, stitchingId: String? = null) {
        try {
            // The pattern's Z gives a numeric offset such as -0800, so the local time can be
            // compared across zones.
            val timestamp: String = SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
                Locale.US
            ).format(Date())
            val stackTrace = throwable.stackTraceToString()
            val crashEvent = JSONObject().apply {
                put("sessionId", sessionId)
                // The key is left out entirely when no stitching id is given, rather than stored
                // as null.
                if (stitchingId != null) {
                    put("stitchingId", stitchingId)
                }
                put("timestamp", timestamp)
                put("stackTrace", stackTrace)
            }.toString()
            val logFileNames = fileWriter.getFiles("CrashEvent")
            FileCleanupUtils.deleteOldFiles(logFileNames, fileWriter, 30, "CrashEvent")
            // The name depends only on the session, so every crash in one session targets the same
            // file.
            val fileName = "CrashEvent-${sessionId}.log"
            fileWriter.writeToFile(fileName, crashEvent, "CrashEvent")
            val request =
                publisher.createOneTimeWorkRequest(EventsPublisherWorker::class.java, "CrashEvent").build()
            // REPLACE drops any not-yet-run job with this name and enqueues the new one with no
            // delay, so only the newest request runs.
            publisher.workManager.enqueueUniqueWork(
                "CrashEventsRecordsPublisherWorker",
                ExistingWorkPolicy.REPLACE, request
            )
        } catch (e: Exception) {
            // Failures while recording a crash event are swallowed.
        }
    }


    companion object: SingletonHolder<CrashEventsLogger, ClientSdkData>(::CrashEventsLogger)
}
