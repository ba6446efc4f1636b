package com.amazon.android.apay.commonlibrary.instrumentationlib.writer

import android.content.Context
import java.io.File
import java.nio.charset.StandardCharsets
import java.sql.Timestamp

/**
 * Keeps event files in the MetricEvent and CrashEvent folders under filesDir; any other event
 * type maps to the CrashEvent folder.
 */
class EventFileWriter(context: Context) {
    /** The MetricEvent folder. */
    val directory: File = File(context.filesDir, "MetricEvent").also { it.mkdir() }
    /**
     * The mkdir result is ignored. When filesDir cannot be written, later listing gives no files
     * and writes throw.
     */
    private val crashDirectory: File = File(context.filesDir, "CrashEvent").also { it.mkdir() }

    /**
     * Exact, case-sensitive match, so "metricevent" goes to the CrashEvent folder.
     */
    private fun folder(eventType: String): File = if (eventType == "MetricEvent") directory else crashDirectory

    fun getFiles(eventType: String): MutableList<String> {
        // list() gives null for a missing or unreadable folder, which becomes an empty list. Name
        // order is unspecified.
        return folder(eventType).list()?.toMutableList() ?: mutableListOf()
    }

    /**
     * Returns the file names, not their contents.
     */
    fun readFiles(eventType: String): List<String?> {
        return getFiles(eventType)
    }

    /** Appends the data to the file, creating it on the first write. */
    fun writeToFile(fileName: String, data: String, eventType: String) {
        // No separator is added, so the caller supplies the line ending.
        File(folder(eventType), fileName).appendText(data, StandardCharsets.UTF_8)
    }

    fun readFileContent(fileName: String, eventType: String): String {
        return File(folder(eventType), fileName).readText(StandardCharsets.UTF_8)
    }

    fun getLastModified(fileName: String, eventType: String): Long {
        // 0 when the file does not exist.
        return File(folder(eventType), fileName).lastModified()
    }

    fun deleteFile(fileName: String, eventType: String): Boolean {
        return File(folder(eventType), fileName).delete()
    }

    fun renameFile(fileName: String, newFileName: String, eventType: String) {
        // renameTo reports failure with false, so the failure is turned into an exception here.
        if (!File(folder(eventType), fileName).renameTo(File(folder(eventType), newFileName))) {
            throw Exception("Unable to rename file from $fileName to $newFileName")
        }
    }

    /**
     * The time of the file's first event, which names of the form "<eventType>-<Timestamp>.tmp"
     * carry; 0 when the name carries none.
     */
    fun getFirstTimestamp(fileName: String, eventType: String): Long {
        return try {
            // Only the last dot is stripped, so the fractional seconds stay. For example,
            // "MetricEvent-2020-01-01 00:00:10.0.log" parses as local time "2020-01-01
            // 00:00:10.0". "CrashEvent-S1.log" leaves "S1", which fails to parse and gives 0.
            Timestamp.valueOf(fileName.removePrefix("$eventType-").substringBeforeLast('.')).time
        } catch (e: Exception) {
            0L
        }
    }
}
