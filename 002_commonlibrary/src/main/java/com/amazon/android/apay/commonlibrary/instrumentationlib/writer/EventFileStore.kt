/*
 * Stores event text files in two folders under the app's internal files directory, one for
 * "MetricEvent" and one for every other event type, creating both on construction. Each method
 * picks the folder by comparing eventType with "MetricEvent", so any unknown type falls to the
 * crash folder. Files are addressed by bare name inside the chosen folder; writes append UTF-8
 * text and reads decode it back whole.
 */
package com.amazon.android.apay.commonlibrary.instrumentationlib.writer

import android.content.Context
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets

class EventFileStore(context: Context) {
    /**
     * mkdir creates only the last level and its result is ignored, so an existing folder is simply
     * reused.
     */
    val metricDirectory: File = File(context.getFilesDir().toString() + "/MetricEvent").also {
        it.mkdir()
    }
    private val crashDirectory: File = File(context.getFilesDir().toString() + "/CrashEvent").also {
        it.mkdir()
    }

    fun writeFile(fileName: String, data: String, eventType: String) {
        val directory = if (eventType.equals("MetricEvent")) metricDirectory else crashDirectory
        try {
            // The true flag opens in append mode, so repeated writes to one name accumulate rather
            // than overwrite.
            FileOutputStream(File(directory, fileName), true).use { outputStream ->
                BufferedOutputStream(outputStream).use { writer ->
                    writer.write(data.toByteArray(StandardCharsets.UTF_8))
                }
            }
        } catch (e: IOException) {
            throw Exception("Unable to write data to file with file name: $fileName and data: $data", e)
        }
    }

    fun readFile(fileName: String, eventType: String): String {
        val directory = if (eventType.equals("MetricEvent")) metricDirectory else crashDirectory
        val builder = StringBuilder()
        try {
            FileInputStream(File(directory, fileName)).use { inputStream ->
                InputStreamReader(BufferedInputStream(inputStream), StandardCharsets.UTF_8).use { fileReader ->
                    while (true) {
                        // The reader decodes UTF-8 into chars, so multi-byte characters arrive
                        // whole; -1 marks end of stream.
                        val data = fileReader.read()
                        if(data == -1)
                            break
                        // Decoded as UTF-8, the charset writeFile writes.
                        builder.append(data.toChar())
                    }
                }
            }
        } catch (e: IOException) {
            throw Exception("Error occured when trying to read file with file name: $fileName", e)
        }
        return builder.toString()
    }

    fun deleteFile(fileName: String, eventType: String) : Boolean {
        val directory = if (eventType.equals("MetricEvent")) metricDirectory else crashDirectory
        return File(directory, fileName).delete()
    }

    fun listFiles(eventType: String): MutableList<String> {
        val directory = if (eventType.equals("MetricEvent")) metricDirectory else crashDirectory
        // list() returns null if the folder is missing or unreadable, which the !! turns into a
        // NullPointerException; an empty folder yields an empty list of names, not paths.
        return directory.list()!!.toMutableList()
    }

    fun getLastModified(fileName: String, eventType: String): Long {
        val directory = if (eventType.equals("MetricEvent")) metricDirectory else crashDirectory
        // Returns 0L for a missing file, which makes it look very old to age checks.
        return File(directory, fileName).lastModified()
    }

    fun renameFile(currFileName: String, newFileName: String, eventType: String) : Boolean {
        val directory = if (eventType.equals("MetricEvent")) metricDirectory else crashDirectory
        val result = File(directory, currFileName).renameTo(File(directory, newFileName))
        if(result)
            return result
        // A failed rename throws, so a returned value is only ever true.
        throw Exception("Unable to rename file from $currFileName to $newFileName")
    }
}
