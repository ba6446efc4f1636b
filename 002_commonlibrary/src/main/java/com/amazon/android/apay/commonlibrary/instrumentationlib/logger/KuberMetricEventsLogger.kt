package com.amazon.android.apay.commonlibrary.instrumentationlib.logger

import androidx.work.ExistingWorkPolicy
import com.amazon.android.apay.commonlibrary.instrumentationlib.publisher.WorkPublisher
import com.amazon.android.apay.commonlibrary.instrumentationlib.utils.FileRotationUtils
import com.amazon.android.apay.commonlibrary.instrumentationlib.utils.SecurityProviderInitializer
import com.amazon.android.apay.commonlibrary.instrumentationlib.utils.SingletonHolder
import com.amazon.android.apay.commonlibrary.instrumentationlib.worker.EventsPublisherWorker
import com.amazon.android.apay.commonlibrary.instrumentationlib.writer.EventFileStore
import com.amazon.android.apay.commonlibrary.interfaces.model.ClientSdkData
import org.json.JSONObject
import java.io.File
import java.sql.Timestamp
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * One instance per process is obtained through the companion's getInstance; creating it also
 * creates the SecurityProviderInitializer singleton, which enqueues its worker.
 */
public class KuberMetricEventsLogger(clientSdkData: ClientSdkData) {
    private val sessionId = SecurityProviderInitializer.getInstance(clientSdkData).getInstanceId()
    private val fileWriter = EventFileStore(clientSdkData.context)
    private val publisher: WorkPublisher = WorkPublisher(clientSdkData)
    /**
     * A single thread runs all record calls in submission order, so callers never block on file
     * I/O.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * Returns at once; the event is built and written later on the executor thread, so its
     * timestamp is taken then, not at call time.
     */
    fun addMetricEvent(event: String, operationName: String, stitchingId: String? = null) {
        executor.execute {
            recordEvent(event, operationName, this@KuberMetricEventsLogger, stitchingId)
        }
    }

    fun addMetricEvent(event: String, operationName: String, reasonCode: String, stackTrace: String, stitchingId: String? = null) {
        executor.execute {
            recordEventWithReason(
                event,
                operationName,
                this@KuberMetricEventsLogger,
                stitchingId,
                reasonCode,
                stackTrace
            )
        }
    }

    /**
     * This function takes appends string input to active log file and schedules work to publish the file.
     * At a time only one file should be active, hence it is written in synchronized block.
     *
     * Steps -
     *  1. Get  existing files from metric file directory.
     *  2. limit the number of files to 30, if it crosses 30, delete the oldest file and skip those metrics.
     *  3. check if any existing active file
     *  4. If no active file found, create new file
     *  5. append metric to active file
     *  6. schedule work to process the file.
     */
    fun appendToActiveFile(fileContent: String) {
        // synchronized block to ensure thread safety so that only one file is active at a time.
        synchronized(this) {
            // The directory is listed fresh on every append, so files renamed or removed by the
            // publisher are seen on the next event.
            var listOfFileNames: MutableList<String> = fileWriter.listFiles("MetricEvent")
            // At most one file is deleted per call, so a directory holding 32 files only drops
            // back to 30 after two more appends.
            FileRotationUtils.trimOldestFiles(
                listOfFiles = listOfFileNames,
                fileWriter = fileWriter,
                maxNumberOfFiles = 30,
                eventType = "MetricEvent"
            )
            // The list passed in has the oldest name already removed when trimming deleted a file.
            val fileName = findOrCreateActiveFile(listOfFileNames)
            writeAndSchedulePublish(fileName, fileContent)
        }
    }

    /**
     * This function writes the file content to the file and rotates the file if it exceeds the size constraint,
     * it also schedules work publisher to process the file on successful write of the file.
     *
     * Steps -
     *  1. File size snapshot at write time
     *  2. rotate the file if the file exceeds the maximum file size
     *  3. schedule work to process the file
     */
    fun writeAndSchedulePublish(fileName: String, fileContent: String) {
        // Writing always happens before the size check, so one record can push a file past the
        // limit; rotation happens after, not instead.
        fileWriter.writeFile(fileName, fileContent, "MetricEvent")
        val file = File(fileWriter.metricDirectory, fileName)
        // 2000 bytes is the rotation threshold; once reached the .tmp becomes .log and the next
        // append creates a new file.
        if (file.length() >= 2000L) {
            FileRotationUtils.renameToLog(fileWriter, fileName, "MetricEvent")
        }
        // schedule work to process the file
        val request = publisher.createWorkRequest(
            EventsPublisherWorker::class.java,
            "MetricEvent"
        ).setInitialDelay(5L, TimeUnit.MINUTES).build()
        // REPLACE cancels any pending publish and restarts the five-minute delay, so a steady
        // stream of events keeps pushing publishing back.
        publisher.workManager.enqueueUniqueWork(
            "MetricEventsRecordsPublisherWorker",
            ExistingWorkPolicy.REPLACE,
            request
        )
    }

    /**
     * This function returns the active file which we can write to.
     *
     * Steps -
     *  1. Check if any existing active file
     *  2. If no active file found, create new file
     *  3. If active file found, return the file name
     */
    fun findOrCreateActiveFile(listOfFiles: MutableList<String>): String {
        // A .tmp file counts as active only if modified within the last 240000 ms (4 minutes);
        // older ones are left for publishing and a new file is started.
        val currentTime = Timestamp(System.currentTimeMillis())
        listOfFiles.forEach {
            val lastModifiedTime = fileWriter.getLastModified(it, "MetricEvent")
            // Files are checked in listing order and the first match wins.
            if (it.contains(".tmp") && (currentTime.time - lastModifiedTime) < 240000L) {
                return it
            }
        }
        // The name is only returned here; the file itself comes into existence on the first write.
        return "MetricEvent-${Timestamp(System.currentTimeMillis())}.tmp"
    }

    /**
     * Both record functions catch every Exception, so a failed write or JSON error loses that
     * event silently and never reaches the caller.
     */
    companion object : SingletonHolder<KuberMetricEventsLogger, ClientSdkData>(::KuberMetricEventsLogger) {
        private fun recordEventWithReason(event: String, operationName: String, metrics: KuberMetricEventsLogger, stitchingId: String?, reasonCode: String, stackTrace: String){
            try {
                val metricJson = JSONObject()
                metricJson.put("event", event)
                metricJson.put("operation", operationName)
                metricJson.put("sessionId", metrics.sessionId)
                // The stitchingId key is left out entirely when it is null, rather than written as
                // null.
                stitchingId?.apply {
                    metricJson.put("stitchingId", stitchingId)
                }
                metricJson.put("timestamp", Timestamp(System.currentTimeMillis()).toString())
                metricJson.put("reasonCode", reasonCode)
                metricJson.put("stackTrace", stackTrace)

                // Each record ends with a newline, giving one JSON object per line in the file.
                metrics.appendToActiveFile(metricJson.toString() + '\n')
            } catch (exception: Exception) {
                // failures while recording a metric are swallowed
            }
        }

        private fun recordEvent(event: String, operationName: String, metrics: KuberMetricEventsLogger, stitchingId: String?) {
            try {
                val metricJson = JSONObject()
                metricJson.put("event", event)
                metricJson.put("operation", operationName)
                metricJson.put("sessionId", metrics.sessionId)
                stitchingId?.apply {
                    metricJson.put("stitchingId", stitchingId)
                }
                metricJson.put("timestamp", Timestamp(System.currentTimeMillis()).toString())

                metrics.appendToActiveFile(metricJson.toString() + '\n')
            } catch (exception: Exception) {
                // failures while recording a metric are swallowed
            }
        }
    }

}
