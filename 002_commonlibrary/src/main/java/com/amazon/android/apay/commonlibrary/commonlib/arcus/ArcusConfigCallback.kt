package com.amazon.android.apay.commonlibrary.commonlib.arcus

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import com.amazon.android.apay.commonlibrary.commonlib.utils.InstrumentUtil
import com.amazonaws.mobileconnectors.remoteconfiguration.Configuration
import com.amazonaws.mobileconnectors.remoteconfiguration.ConfigurationSyncCallback
import java.util.concurrent.TimeUnit
import org.json.JSONException
import org.json.JSONObject

/** This class represents the callback that receives the response from the service.
 * @param context The current application context.
 */
class ArcusConfigCallback(val context: Context) : ConfigurationSyncCallback {
    /**
     * The scheduler is created with each callback so that cancel and reschedule reach the same
     * WorkManager instance.
     */
    val scheduler = ArcusWorkScheduler(context)

    /**
     * Callback invoked after a successful config sync.
     *
     * @param[configuration] configuration that may contain the syncInterval property.
     * The default is 15 mins.
     */
    override fun onConfigurationModified(configuration: Configuration) {
        InstrumentUtil.addMetricEvent(
            "arcusConfigSyncModified",
            "ArcusConfig",
            context
        )
        // A payload that is not valid JSON is rethrown as IllegalStateException, so the periodic
        // request is left unchanged.
        val configJson = try {
            JSONObject(configuration.asString)
        } catch (e: JSONException) {
            throw IllegalStateException("The configuration is invalid.", e)
        }
        // A missing syncInterval falls back to 900000 ms, which is 15 minutes, the smallest
        // interval WorkManager accepts for periodic work; shorter values are raised to that
        // minimum.
        val syncIntervalInMillis = configJson.optLong("syncInterval", 900000L)

        // Reschedule the periodic sync with the interval taken from the configuration
        InstrumentUtil.addMetricEvent(
            "periodicRequestScheduled",
            "ArcusConfig",
            scheduler.context
        )
        // The backoff is linear and starts at 10000 ms, so repeated failed runs wait about 10 s,
        // 20 s, 30 s and so on.
        val periodicWorkRequest = PeriodicWorkRequest.Builder(
            AppConfigWorker::class.java,
            syncIntervalInMillis,
            TimeUnit.MILLISECONDS
        )
            .setConstraints(
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            )
            .setBackoffCriteria(BackoffPolicy.LINEAR, 10000L, TimeUnit.MILLISECONDS)
            .build()
        // REPLACE swaps any pending "AppConfigWorker" request for this one, so the newest interval
        // always takes effect. The name must match the one cancelled in ArcusWorkScheduler.
        scheduler.workManager.enqueueUniquePeriodicWork(
            "AppConfigWorker",
            ExistingPeriodicWorkPolicy.REPLACE,
            periodicWorkRequest
        )
    }

    /**
     * Callback invoked after a config sync that had no changes.
     *
     * Use this callback for any logic that you want to execute only when a sync yielded not
     * new configuration.
     *
     * @param[configuration] configuration that contains the values fetched.
     */
    override fun onConfigurationUnmodified(configuration: Configuration) {
        InstrumentUtil.addMetricEvent(
            "arcusConfigSyncNotModified",
            "ArcusConfig",
            context
        )
    }

    /**
     * Callback invoked after a config sync has failed due to an exception.
     *
     * @param[e] The exception encountered during the sync.
     */
    override fun onFailure(e: Exception?) {
        // The exception is force-unwrapped, so a null exception from the library throws here
        // before the periodic request can be cancelled.
        InstrumentUtil.addMetricEvent(
            "arcusConfigSyncFailed",
            "ArcusConfig",
            context,
            "500",
            e!!.stackTraceToString()
        )
        scheduler.cancelPeriodicRequest()
    }

    /**
     * Callback invoked after a config sync has failed due to throttling.
     *
     * @param[retryAfterInMillis] Throttling will last for this duration.
     */
    override fun onThrottle(retryAfterInMillis: Long) {
        InstrumentUtil.addMetricEvent(
            "arcusConfigSyncThrottled",
            "ArcusConfig",
            context
        )
        // After throttling, periodic sync stops completely; retryAfterInMillis is not used to
        // schedule a later retry.
        scheduler.cancelPeriodicRequest()
    }
}
