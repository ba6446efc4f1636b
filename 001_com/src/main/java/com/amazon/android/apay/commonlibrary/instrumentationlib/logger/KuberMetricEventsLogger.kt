/*
 * Records metric events as JSON lines in rotating MetricEvent files and schedules a delayed
 * publish of them. Public calls only build the record on a single background thread, so callers
 * never wait on file work. That thread takes a per-instance lock while it cleans old files, picks
 * or names the active .tmp file, appends to it and converts it to .log once it is large enough.
 * Every append re-enqueues the publish job under one unique name with a five-minute delay, so a
 * steady stream of events keeps pushing the publish back.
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
import java.io.File
import java.sql.Timestamp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class KuberMetricEventsLogger(clientSdkData: ClientSdkData) {

    private val sessionId = SessionManager.getInstance(clientSdkData).getSessionId()
    private val fileWriter = EventFileWriter(clientSdkData.context)
    private val publisher = EventsPublisher(clientSdkData)
    /**
     * One worker thread runs tasks in the order they were submitted, so records land in call
     * order.
     */
    private val executor = Executors.newSingleThreadExecutor()

    init {
        // At JVM exit the executor stops taking new tasks, while already-queued tasks may still
        // run.
        Runtime.getRuntime().addShutdownHook(Thread { executor.shutdown() })
    }

    fun addMetricEvent(event: String, operationName: String, stitchingId: String? = null) {
        executor.execute {
            try {
                val metricEvent = JSONObject().apply {
                    put("event", event)
                    put("operation", operationName)
                    put("sessionId", sessionId)
                    stitchingId?.let { put("stitchingId", it) }
                    put("timestamp", SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).format(Date()))
                }
                // The trailing newline keeps consecutive records separable in the file.
                appendLine(metricEvent.toString() + "\n")
            } catch (e: Exception) {
                // Failures while recording a metric event are swallowed.
            }
        }
    }

    /**
     * Same record as the short overload plus reasonCode and stackTrace, which are always stored
     * even when empty.
     */
    fun addMetricEvent(event: String, operationName: String, reasonCode: String, stackTrace: String, stitchingId: String? = null) {
        executor.execute {
            try {
                val metricEvent = JSONObject().apply {
                    put("event", event)
                    put("operation", operationName)
                    put("sessionId", sessionId)
                    stitchingId?.let { put("stitchingId", it) }
                    put("timestamp", SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).format(Date()))
                    put("reasonCode", reasonCode)
                    put("stackTrace", stackTrace)
                }
                appendLine(metricEvent.toString() + "\n")
            } catch (e: Exception) {
                // Failures while recording a metric event are swallowed.
            }
        }
    }

    private fun appendLine(content: String) {
        // The lock keeps cleanup, file choice and the write together as one step for this
        // instance.
        synchronized(this) {
            val logFileNames = fileWriter.getFiles("MetricEvent")
            FileCleanupUtils.deleteOldFiles(logFileNames, fileWriter, 30, "MetricEvent")
            findOrCreateActiveFile(logFileNames).let { fileName ->
                appendAndSchedulePublish(fileName, content)
            }
        }
    }

    private fun appendAndSchedulePublish(fileName: String, content: String) {
        fileWriter.writeToFile(fileName, content, "MetricEvent")

        // The size is read from disk after the write, so it includes the line just added.
        val file = File(fileWriter.directory, fileName)

        // Once the active file reaches 2000 bytes it is turned from .tmp into .log.
        if (file.length() >= 2000L) {
            // Example: a 1990-byte file plus a 40-byte line reaches 2030 bytes and is converted.
            FileCleanupUtils.convertTmpToLogFile(fileWriter, fileName, "MetricEvent")
        }

        // With REPLACE, each new event resets the five-minute wait, so a burst is published about
        // five minutes after its last event.
        val request = publisher.createOneTimeWorkRequest(
            EventsPublisherWorker::class.java,
            "MetricEvent"
        ).setInitialDelay(5, TimeUnit.MINUTES).build()
        publisher.workManager.enqueueUniqueWork(
            "MetricEventsRecordsPublisherWorker",
            ExistingWorkPolicy.REPLACE,
            request
        )
    }

    private fun findOrCreateActiveFile(logFileNames: List<String>): String {
        val currentTimestamp: Long = Timestamp(System.currentTimeMillis()).time

        // A .tmp file modified within the last 240000 ms is still the active one.
        for (logFileName in logFileNames) {
            val fileLastModified = fileWriter.getLastModified(logFileName, "MetricEvent")
            // Example: a .tmp file modified 100000 ms ago is reused, one modified 250000 ms ago is
            // skipped. The first match in list order wins.
            if (logFileName.contains(".tmp") &&  currentTimestamp - fileLastModified < 240000L) {
                return logFileName
            }
        }
        // The name embeds java.sql.Timestamp's text form (date, time and fractional seconds), so
        // it includes spaces and colons.
        return "MetricEvent-${Timestamp(System.currentTimeMillis())}.tmp"
    }

    companion object: SingletonHolder<KuberMetricEventsLogger, ClientSdkData>(::KuberMetricEventsLogger)
}
