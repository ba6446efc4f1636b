package com.amazon.android.apay.commonlibrary.instrumentationlib.utils

import com.amazon.android.apay.commonlibrary.instrumentationlib.writer.EventFileWriter

object FileCleanupUtils {

    /**
     * Deletes the oldest files (by name, which starts with the creation time) while there are
     * more than maxNumberOfFiles, and drops them from the list.
     */
    fun deleteOldFiles(listOfFiles: MutableList<String>, fileWriter: EventFileWriter, maxNumberOfFiles: Int, eventType: String) {
        // Name order is age order only because names share the event-type prefix and the timestamp
        // text sorts like time. For example, "...00:00:10.0.log" sorts before "...00:00:11.0.log".
        listOfFiles.sort()
        // A limit of zero or less deletes every file. Each name leaves the list even when
        // deleteFile returns false.
        while (listOfFiles.size > maxNumberOfFiles) {
            fileWriter.deleteFile(listOfFiles.removeAt(0), eventType)
        }
    }

    /**
     * Renames "name.tmp" to "name.log" and returns the new name; when the rename fails the file is
     * deleted and the exception rethrown.
     */
    fun convertTmpToLogFile(fileWriter: EventFileWriter, fileName: String, eventType: String): String {
        // A name without ".tmp" is kept whole, so "a.log" becomes "a.log.log".
        val newName = fileName.removeSuffix(".tmp") + ".log"
        try {
            fileWriter.renameFile(fileName, newName, eventType)
        } catch (exception: Exception) {
            // The events in the .tmp file are lost, because it is deleted before the exception is
            // rethrown.
            fileWriter.deleteFile(fileName, eventType)
            throw exception
        }
        return newName
    }
}
