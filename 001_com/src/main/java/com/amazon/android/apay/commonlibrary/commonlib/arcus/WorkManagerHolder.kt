/*
 * Holds the process-wide WorkManager obtained for the given context at construction.
 */
package com.amazon.android.apay.commonlibrary.commonlib.arcus

import android.content.Context
import androidx.work.WorkManager

class WorkManagerHolder(private val context: Context) {
    public val workManager: WorkManager = WorkManager.getInstance(context)
}
