package com.amazon.android.apay.commonlibrary.instrumentationlib.clients

import java.net.HttpURLConnection
import java.net.URL

class HttpsClient {
    /** The last connection opened; the caller disconnects it. */
    var connection: HttpURLConnection? = null

    /**
     * Posts the body and returns the HTTP status, or null when it could not be sent. The system
     * property instrumentation.endpoint, when set, replaces the scheme and host of the url.
     */
    fun uploadFile(url: String, fileName: String, body: String): Int? {
        return try {
            val target = System.getProperty("instrumentation.endpoint")?.let { it.trimEnd('/') + URL(url).file } ?: url
            val httpConnection = URL(target).openConnection() as HttpURLConnection
            connection = httpConnection
            httpConnection.requestMethod = "POST"
            httpConnection.doOutput = true
            httpConnection.setRequestProperty("Content-Type", "text/plain; charset=utf-8")
            httpConnection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            httpConnection.responseCode
        } catch (e: Exception) {
            null
        }
    }
}
