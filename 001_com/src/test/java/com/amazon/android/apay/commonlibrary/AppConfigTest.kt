/*
 * Tests the remote-configuration sync under Robolectric against a local test server. A sync stores
 * the served configuration and schedules a periodic re-sync whose interval and network constraint
 * are checked. A short throttle keeps that schedule, while an hour's throttle or a failed sync
 * cancels it. Each test starts the server in setUp and stops it in tearDown, and the app is
 * created lazily the first time setUp touches it.
 */
package com.amazon.android.apay.commonlibrary

import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestWorkerBuilder
import com.amazon.android.apay.commonlibrary.commonlib.arcus.AppConfigWorker
import com.amazon.android.apay.commonlibrary.commonlib.arcus.ArcusSyncCallback
import com.amazon.android.apay.commonlibrary.commonlib.manager.AppConfigManager
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StandInServer
import testsupport.Host.uniqueWork
import testsupport.Host.waitFor
import testsupport.Host

@RunWith(RobolectricTestRunner::class)
class AppConfigTest {
    private lateinit var server: StandInServer
    private val app by lazy { TestSupport.initHost() }

    @Before
    fun setUp() {
        // Touching the lazy property initializes the host before the server is started.
        app
        server = Host.startServer()
    }

    @After
    fun tearDown() = Host.stopServer(server)

    /**
     * The AppConfigWorker unique work that has not finished, which is the live periodic schedule.
     * It is null once the schedule is cancelled or if it was never made.
     */
    private fun periodicSync(): WorkInfo? = uniqueWork("AppConfigWorker").firstOrNull { !it.state.isFinished }

    @Test
    fun syncStoresConfigurationAndSchedulesPeriodicResync() {
        val manager = AppConfigManager()
        // The bundled default serves until a sync has stored a configuration.
        assertFalse(manager.getConfigData(app, "MERCHANT_1").getBoolean("isSuperSDKEnabled"))

        // syncInterval 1800000 ms, which is 30 minutes, is expected back below as the periodic
        // repeat interval.
        server.setConfiguration("""{"isSuperSDKEnabled":true,"maxSizeOfAppDetailsList":10,"timeOutInMillisForDeviceDetails":500,"syncInterval":1800000}""")
        manager.createArcusConnection(app, "MERCHANT_1")
        // Reading with a null merchant id also sees the synced value.
        waitFor("the synced configuration") { manager.getConfigData(app, null).getBoolean("isSuperSDKEnabled") }
        waitFor("the periodic re-sync") { periodicSync() != null }
        assertEquals(1800000L, periodicSync()!!.periodicityInfo!!.repeatIntervalMillis)
        assertEquals("runs only with a network", NetworkType.CONNECTED, periodicSync()!!.constraints.requiredNetworkType)
    }

    @Test
    fun failedOrLongThrottledSyncCancelsPeriodicResync() {
        // Schedules the worker directly with an hour's initial delay, so it runs only when
        // runWorker calls it. REPLACE lets the second call schedule again after the first schedule
        // was cancelled.
        fun schedule() = WorkManager.getInstance(app).enqueueUniquePeriodicWork("AppConfigWorker", ExistingPeriodicWorkPolicy.REPLACE,
            PeriodicWorkRequest.Builder(AppConfigWorker::class.java, 15, TimeUnit.MINUTES).setInitialDelay(1, TimeUnit.HOURS).build())
        fun runWorker() = TestWorkerBuilder.from(app, AppConfigWorker::class.java).build().doWork()

        schedule()
        // A 60000 ms throttle leaves the schedule in place. The server's throttle of 3600, which
        // the message below calls an hour, still lets the worker succeed but cancels the schedule.
        ArcusSyncCallback(app).onThrottle(60_000L)
        assertNotNull("a short throttle keeps the schedule", periodicSync())
        server.throttle(3600)
        assertTrue(runWorker() is ListenableWorker.Result.Success)
        assertNull("an hour's throttle cancels it", periodicSync())

        schedule()
        // Without the endpoint property the next sync fails, and that failure is expected to
        // cancel the schedule.
        System.clearProperty("remoteconfiguration.endpoint")
        runWorker()
        assertNull("a failed sync cancels it", periodicSync())
    }
}
