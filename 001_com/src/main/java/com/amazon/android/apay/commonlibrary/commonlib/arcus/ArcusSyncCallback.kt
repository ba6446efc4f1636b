/*
 * Turns sync outcomes into scheduling of one periodic job named "AppConfigWorker". A changed
 * configuration enqueues the worker at the interval it carries, and a failure or a long throttle
 * cancels the job. Because the worker runs a sync with this callback, each modified result
 * replaces the schedule with the newest interval.
 */
package com.amazon.android.apay.commonlibrary.commonlib.arcus

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import com.amazonaws.mobileconnectors.remoteconfiguration.Configuration
import com.amazonaws.mobileconnectors.remoteconfiguration.ConfigurationSyncCallback
import java.util.concurrent.TimeUnit

class ArcusSyncCallback (private val context: Context): ConfigurationSyncCallback {

    private val workManagerHolder = WorkManagerHolder(context)

    override fun onConfigurationModified(configuration: Configuration) {
        // Falls back to 900000 ms (15 minutes) when there is no JSON or no usable syncInterval;
        // for example {"syncInterval":3600000} gives hourly runs.
        val syncInterval = configuration.asJsonObject?.optLong("syncInterval", 900000L) ?: 900000L

        // REPLACE swaps out any existing schedule under this name, and runs wait for a connected
        // network.
        workManagerHolder.workManager.enqueueUniquePeriodicWork(
            "AppConfigWorker",
            ExistingPeriodicWorkPolicy.REPLACE,
            PeriodicWorkRequest.Builder(AppConfigWorker::class.java, syncInterval, TimeUnit.MILLISECONDS)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setBackoffCriteria(BackoffPolicy.LINEAR,10000, TimeUnit.MILLISECONDS).build()
        )

    }

    /**
     * An unchanged configuration leaves the current schedule as it is.
     */
    override fun onConfigurationUnmodified(configuration: Configuration) {
    }

    override fun onFailure(ex: java.lang.Exception?) {
        workManagerHolder.workManager.cancelUniqueWork("AppConfigWorker")
    }

    override fun onThrottle(waitPeriodMillis: Long) {
        // Only waits longer than 15 minutes stop the job: 600000 ms keeps the schedule, while
        // 1200000 ms cancels it.
        if (waitPeriodMillis > 900000L) {
            workManagerHolder.workManager.cancelUniqueWork("AppConfigWorker")
        }
       }
}
