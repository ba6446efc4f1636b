package com.amazon.android.apay.commonlibrary.instrumentationlib.worker

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.amazon.android.apay.commonlibrary.instrumentationlib.clients.HttpsClient
import com.amazon.android.apay.commonlibrary.instrumentationlib.encryptor.DataEncryptor
import com.amazon.android.apay.commonlibrary.instrumentationlib.utils.FileRotationUtils
import com.amazon.android.apay.commonlibrary.instrumentationlib.writer.EventFileStore
import org.json.JSONObject
import java.sql.Timestamp

class EventsPublisherWorker(private val appContext: Context, private val workerParams: WorkerParameters) :
    Worker(appContext, workerParams) {
    private val httpsClient: HttpsClient = HttpsClient()
    private val fileStore: EventFileStore = EventFileStore(appContext)
    /**
     * getString returns null when the key is absent, and toString() turns that into the text
     * "null" rather than failing.
     */
    private var clientId: String = workerParams.inputData.getString("clientId").toString()
    private val encryptor: DataEncryptor =
        DataEncryptor(clientId)
    private val eventType: String = workerParams.inputData.getString("event").toString()

    override fun doWork(): Result {
        val filesList = fileStore.listFiles(eventType)
        filesList.forEach() { file ->
            var fileName = file
            try {
                // Files not yet ready are skipped and stay on disk for a later run.
                if (isReadyToUpload(fileName)) {
                    // The file was still in .tmp since it was more than 4 minutes old. Rename the file
                    if (fileName.contains(".tmp")) {
                        // Later reads and deletes must use the renamed name, so fileName is
                        // reassigned here.
                        fileName = FileRotationUtils.renameToLog(fileStore, fileName, eventType)
                    }
                    // The upload body is the device metadata JSON on the first line, then the raw
                    // file contents, all encrypted together.
                    val payload =
                        buildPayload(workerParams) + "\n" + fileStore.readFile(fileName, eventType)
                    val encryptedData: Map<String, String> = encryptor.encrypt(payload)
                    val requestBody = buildRequestBody(encryptedData)
                    // Upload file and check for the response
                    val response = httpsClient.uploadFile(
                        if (eventType == "MetricEvent") "https://events.example/v3/sdk/metric-events" else "https://events.example/v3/sdk/crash-events",
                        fileName, requestBody
                    )
                    // Both 2xx and 4xx responses delete the file, so a rejected payload is never
                    // retried; 5xx, null or any exception leaves it for the next run.
                    if (response != null && (response / 100 == 2 || response / 100 == 4)) {
                        // If the file was accepted or rejected by the server, delete it
                        fileStore.deleteFile(fileName, eventType)
                    }
                    // Pauses one second between uploaded files, so a directory of n ready files
                    // takes at least n seconds.
                    Thread.sleep(1000)
                }
            } catch (e: Exception) {
                // Failures are swallowed per file so one bad file does not stop the others or fail
                // the work request.
            }
        }
        // Disconnecting the connection
        httpsClient.connection?.disconnect()
        // Always reports success, so WorkManager never retries this run; leftover files wait for
        // the next scheduling.
        return Result.success()
    }


    /**
     * The file is ready to upload if
     *     - The file is in .tmp format and was present for 4 minutes and if it is evident that .tmp file will not be written to
     *     - The file is in .log format
     *  Other wise it should be a .tmp file that is expected to be written to in the future.
     * @param file name of the file in the event directory
     */
    private fun isReadyToUpload(file: String): Boolean {
        val curr = Timestamp(System.currentTimeMillis()).time
        val lastModifiedTime = fileStore.getLastModified(file, eventType)
        // A ".log" file is always ready; any other file becomes ready once untouched for more than
        // 240000 ms (4 minutes), e.g. modified at 0 and checked at 240001.
        return file.contains(".log") ||
                (curr - lastModifiedTime > 240000L)
    }

    private fun buildPayload(workerParams: WorkerParameters): String {
        val payload = JSONObject()
        // A null value removes or omits the key in org.json, so sessionId is not sent.
        payload.put("sessionId", null)
        payload.put("appId", appContext.packageName)
        payload.put("brand", Build.BRAND)
        payload.put("device", Build.DEVICE)
        payload.put("buildId", Build.ID)
        payload.put("clientId", clientId)
        payload.put(
            "clientSdkVersion",
            workerParams.inputData.getString("clientSdkVersion")
        )
        payload.put(
            "clientSdkName",
            workerParams.inputData.getString("clientSdkName")
        )
        payload.put(
            "clientAdditionalMetadata",
            workerParams.inputData.getString("clientAdditionalMetadata")
        )
        payload.put("instrumentationSdkVersion", "L.1.0.0")
        payload.put("mshopVersion", try {
            appContext.packageManager.getPackageInfo("in.amazon.mShop.android.shopping", 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            "mshopNotInstalled"
        })
        payload.put("product", Build.PRODUCT)
        payload.put("releaseVersion", Build.VERSION.RELEASE)
        payload.put("sdkVersion", Build.VERSION.SDK_INT)
        return payload.toString()
    }

    private fun buildRequestBody(encryptedData: Map<String, String>): String {
        val builder = StringBuilder()
        // Each field is followed by a newline in this fixed order; a missing key is written as the
        // text "null".
        builder.append(encryptedData["iv"] + '\n')
        builder.append(encryptedData["encryptedSessionKey"] + '\n')
        builder.append(encryptedData["encryptedData"] + '\n')
        builder.append(encryptedData["clientId"] + '\n')
        return builder.toString()
    }
}
