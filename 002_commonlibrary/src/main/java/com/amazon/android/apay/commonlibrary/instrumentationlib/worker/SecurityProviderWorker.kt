/*
 * A WorkManager worker that reports success only when ProviderInstaller returns normally. Any
 * exception, such as Play services being missing or unable to update the provider, ends the work
 * as failed, never as retry.
 */
package com.amazon.android.apay.commonlibrary.instrumentationlib.worker

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.android.gms.security.ProviderInstaller

/**
 * Installs or updates the security provider through Google Play services.
 */
class SecurityProviderWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {

    override fun doWork(): Result {
        return try {
            ProviderInstaller.installIfNeeded(applicationContext)
            Result.success()
        } catch (exception: Exception) {
            Result.failure()
        }
    }
}
