package com.amazon.android.apay.commonlibrary.instrumentationlib.utils

import com.amazon.android.apay.commonlibrary.instrumentationlib.writer.EventFileStore

object FileRotationUtils {
    /**
     * Converts a .tmp file to .log and returns the new file name, and rename the file physically on the device also.
     */
    fun renameToLog(fileWriter: EventFileStore, currentActiveFile: String, eventType: String): String {
        // Assumes the name ends in a four-character extension such as ".tmp"; "MetricEvent-x.tmp"
        // becomes "MetricEvent-x.log".
        val newName = currentActiveFile.substring(0, currentActiveFile.length - 4) + ".log"
        try {
            fileWriter.renameFile(currentActiveFile, newName, eventType)
        } catch (exception: Exception) {
            // On a failed rename the .tmp file is deleted and its records are lost, then the
            // exception is rethrown.
            fileWriter.deleteFile(currentActiveFile, eventType)
            throw exception
        }

        return newName
    }

    /**
     * This function trims the oldest file from the list of files if the number of files is greater than the max file limit.
     *
     * Steps-
     *  1. Sort the list of files
     *  2. If the number of files is greater than the max file limit, delete the oldest file
     *
     */
    fun trimOldestFiles(listOfFiles: MutableList<String>, fileWriter: EventFileStore, maxNumberOfFiles: Int, eventType: String) {
        if (listOfFiles.size > maxNumberOfFiles) {
            // Sorting by name orders files by their embedded timestamp, so first is the oldest.
            listOfFiles.sort()
            fileWriter.deleteFile(listOfFiles.first(), eventType)
            // Removes the deleted name so the caller's list matches the directory.
            listOfFiles.removeFirst()
            // if number of files exceeds, remove oldest file and skip those metrics
        }
    }
}
