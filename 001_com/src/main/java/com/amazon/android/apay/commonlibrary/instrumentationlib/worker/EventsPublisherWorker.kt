/*
 * Runs as a WorkManager job that uploads stored event files of one type, metric or crash, to a
 * telemetry endpoint. For each file that EventFileWriter lists, shouldUpload decides whether it is
 * ready, and a .tmp file is first converted to its log form. Device and client metadata from
 * buildMetadataJson is then put before the file text, the whole is encrypted by HybridEncryptor,
 * flattened by buildRequestBody and posted by HttpsClient. A file is deleted only after a 2xx or
 * 4xx reply, so any other outcome leaves it on disk, and the shared connection is closed once
 * after the loop.
 */
package com.amazon.android.apay.commonlibrary.instrumentationlib.worker

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.amazon.android.apay.commonlibrary.instrumentationlib.clients.HttpsClient
import com.amazon.android.apay.commonlibrary.instrumentationlib.encryptor.HybridEncryptor
import com.amazon.android.apay.commonlibrary.instrumentationlib.utils.FileCleanupUtils
import com.amazon.android.apay.commonlibrary.instrumentationlib.writer.EventFileWriter
import java.sql.Timestamp
import org.json.JSONObject

class EventsPublisherWorker(
    val context: Context,
    val workerParameters: WorkerParameters
) : Worker(context, workerParameters) {

    /**
     * One client is reused for every file in the loop, and its connection is disconnected once at
     * the end of doWork.
     */
    private val httpsClient = HttpsClient()
    private val fileWriter = EventFileWriter(context)
    private var clientId = ""
    private var encryptor: HybridEncryptor
    private val eventType: String

    init {
        clientId = workerParameters.inputData.getString("clientId").toString()
        encryptor = HybridEncryptor(clientId)
        // eventType picks both the files that EventFileWriter reads and the upload URL:
        // "MetricEvent" goes to the metric endpoint and any other value to the crash endpoint.
        eventType = workerParameters.inputData.getString("event").toString()
    }

    override fun doWork(): Result {
        val fileNames: List<String?> = fileWriter.readFiles(eventType)
        for (fileName in fileNames) {
            try {
                // A null entry makes the !! throw, which the catch below absorbs, so that entry is
                // skipped and the loop moves on.
                if (!shouldUpload(fileName!!)) {
                    continue
                }
                var fileToPublish = fileName
                if (fileName.contains(".tmp")) {
                    fileToPublish = FileCleanupUtils.convertTmpToLogFile(fileWriter, fileName, eventType)
                }

                // Let's upload the file to the server and send the metadata along with it
                // Prepend metadata to the file contents
                val requestBody = StringBuilder()
                    .append(buildMetadataJson(workerParameters))
                    .append('\n')
                    .append(fileWriter.readFileContent(fileToPublish, eventType))
                    .toString()

                // Encrypt request body
                encryptor.encrypt(requestBody)
                    .let {
                        // Flatten the encrypted parts into the upload payload
                        val encryptedMetricsJson = buildRequestBody(it)

                        val url: String = if (eventType == "MetricEvent") "https://telemetry.example/v3/sdk/metric-events" else {
                            "https://telemetry.example/v3/sdk/crash-events"
                        }

                        // Upload metric file to the server
                        val responseCode: Int? = httpsClient.uploadFile(
                            url,
                            fileToPublish,
                            encryptedMetricsJson
                        )
                        // Integer division keeps only the hundreds digit, so 204 gives 2 and 404
                        // gives 4, and either deletes the file; 500 gives 5, and a null code means
                        // no reply, so in both cases the file stays.
                        if (responseCode != null &&
                            (responseCode.div(100) == 2 ||
                                    responseCode.div(100) == 4)
                        ) {
                            fileWriter.deleteFile(fileToPublish, eventType)
                        }
                    }
                // Pauses one second after each attempted upload; files turned away by shouldUpload
                // continue without waiting.
                Thread.sleep(1000)
            } catch (ex: Exception) {
                // Failures are swallowed so the remaining files are still processed
            }
        }
        httpsClient.connection?.disconnect()
        // Success is returned even when uploads fail, so WorkManager does not retry this run;
        // files that were not deleted stay on disk.
        return Result.success()
    }

    private fun shouldUpload(fileName: String): Boolean {
        // Example: if the first timestamp is 100,000 ms old, timeDifference is 100000 and only a
        // .log name passes; at 250,000 ms any name passes.
        val currentTimeStamp: Long = Timestamp(System.currentTimeMillis()).time
        val firstTimeStamp = fileWriter.getFirstTimestamp(fileName, "MetricEvent")
        val timeDifference = currentTimeStamp - firstTimeStamp
        // .log files are uploaded right away, others only once older than 240 seconds
        return fileName.contains(".log") || timeDifference > 240000L
    }

    private fun buildMetadataJson(workerParameters: WorkerParameters): String {
        return JSONObject().apply {
            // In org.json, put with a null value removes the key, so sessionId is left out of the
            // JSON, as is any input-data string below that is absent.
            put("sessionId", null)
            put("appId", context.packageName)
            put("brand", Build.BRAND)
            put("device", Build.DEVICE)
            put("buildId", Build.ID)
            put("clientId", clientId)
            put(
                "clientSdkVersion",
                workerParameters.inputData.getString("clientSdkVersion")
            )
            put(
                "clientSdkName",
                workerParameters.inputData.getString("clientSdkName")
            )
            put(
                "clientAdditionalMetadata",
                workerParameters.inputData.getString("clientAdditionalMetadata")
            )
            put("instrumentationSdkVersion", "L.2.0.0")

            put("mshopVersion", getMshopVersion())
            put("product", Build.PRODUCT)
            put("releaseVersion", Build.VERSION.RELEASE)
            put("sdkVersion", Build.VERSION.SDK_INT)
        }.toString()
    }

    private fun getMshopVersion(): String {
        val mshopVersion: String
        try {
            // Reads the version name of that installed package; if the package is not found, a
            // fixed marker string is returned instead of an exception.
            mshopVersion = context.packageManager.getPackageInfo("in.amazon.mShop.android.shopping", 0).versionName
        } catch (nex: PackageManager.NameNotFoundException) {
            return "mshopNotInstalled"
        }
        return mshopVersion
    }

    private fun buildRequestBody(encryptedRequestBody: Map<String, String>): String {
        val sb: StringBuilder = StringBuilder()
        // Builds four newline-terminated lines in a fixed order; a missing map key is appended as
        // the text null.
        sb.append(encryptedRequestBody["iv"] + '\n')
        sb.append(encryptedRequestBody["encryptedSessionKey"] + '\n')
        sb.append(encryptedRequestBody["encryptedData"] + '\n')
        sb.append(encryptedRequestBody["clientId"] + '\n')
        return sb.toString()
    }
}
