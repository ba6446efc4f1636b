/*
 * Background job that reads the merchant id, gets the matching configuration manager and starts a
 * sync reporting to ArcusSyncCallback; any exception yields a failed result.
 */
package com.amazon.android.apay.commonlibrary.commonlib.arcus

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.amazon.android.apay.commonlibrary.commonlib.utils.ArcusConfigLoader

/**
 *  Periodically syncs the app configuration from Arcus.
 */
class AppConfigWorker(val appContext: Context, workerParams: WorkerParameters) : Worker(
    appContext,
    workerParams
) {

    override fun doWork(): Result {
        return try {

            val merchantId = ArcusConfigLoader.getMerchantId(appContext)
            val configurationManager = ArcusConfigLoader.getConfigManager(appContext, merchantId)
            // Success means only that sync returned; whether the configuration changed reaches the
            // callback, which reschedules or cancels this worker.
            configurationManager.sync(ArcusSyncCallback(appContext))
            Result.success()

        } catch (e: Exception) {
            Result.failure()
        }
    }

}
