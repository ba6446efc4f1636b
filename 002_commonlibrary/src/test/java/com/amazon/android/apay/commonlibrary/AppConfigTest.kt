/*
 * Robolectric tests of syncing the remote configuration. setUp forces the lazily built host first,
 * so WorkManager and the loggers exist before a local server starts for the sync to reach. The
 * first test goes through createArcusConnection and waits for two things: the stored configuration
 * and the unique periodic AppConfigWorker. The second test runs the worker directly and checks
 * that a throttled or failed sync cancels any scheduled re-sync.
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
import com.amazon.android.apay.commonlibrary.commonlib.manager.AppConfigManager
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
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
        app
        server = Host.startServer()
    }

    @After
    fun tearDown() = Host.stopServer(server)

    /**
     * The unique work name can also hold finished runs, so only an entry that hasn't finished
     * counts as the scheduled re-sync.
     */
    private fun periodicSync(): WorkInfo? = uniqueWork("AppConfigWorker").firstOrNull { !it.state.isFinished }

    @Test
    fun syncStoresTheConfigurationRowAndSchedulesPeriodicResync() {
        server.setConfiguration("""{"isSuperSDKEnabled":false,"maxSizeOfAppDetailsList":3,"syncInterval":1800000}""")
        AppConfigManager().createArcusConnection(app, "M1")

        waitFor("the synced configuration") {
            // getConfigData can throw before the first sync stores anything, so an exception
            // counts as not synced yet.
            runCatching { AppConfigManager().getConfigData(app, "M1").getInt("maxSizeOfAppDetailsList") == 3 }.getOrDefault(false)
        }
        waitFor("the periodic re-sync") { periodicSync() != null }
        // The syncInterval of 1800000 ms in the served configuration becomes a repeat interval of
        // thirty minutes.
        assertEquals(1800000L, periodicSync()!!.periodicityInfo!!.repeatIntervalMillis)
        assertEquals("runs only with a network", NetworkType.CONNECTED, periodicSync()!!.constraints.requiredNetworkType)
    }

    @Test
    fun workerResyncsAndAFailedOrThrottledSyncCancelsThePeriodicResync() {
        // REPLACE with a one-hour initial delay leaves an enqueued periodic work that hasn't
        // started, which the worker run can then cancel.
        fun schedule() = WorkManager.getInstance(app).enqueueUniquePeriodicWork("AppConfigWorker", ExistingPeriodicWorkPolicy.REPLACE,
            PeriodicWorkRequest.Builder(AppConfigWorker::class.java, 15, TimeUnit.MINUTES).setInitialDelay(1, TimeUnit.HOURS).build())
        fun runWorker() = TestWorkerBuilder.from(app, AppConfigWorker::class.java).build().doWork()

        server.setConfiguration("""{"isSuperSDKEnabled":false,"maxSizeOfAppDetailsList":4,"syncInterval":900000}""")
        assertTrue(runWorker() is ListenableWorker.Result.Success)
        assertEquals(4, AppConfigManager().getConfigData(app, "M1").getInt("maxSizeOfAppDetailsList"))

        schedule()
        // The server is set to throttle, and the worker then runs once against it.
        server.throttle(60)
        runWorker()
        assertNull("any throttle cancels it", periodicSync())

        schedule()
        // With this property cleared, the next worker run is expected to fail its sync.
        System.clearProperty("remoteconfiguration.endpoint")
        runWorker()
        assertNull("a failed sync cancels it", periodicSync())
    }
}
