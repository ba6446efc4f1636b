/*
 * Robolectric tests of event logging and upload. Events written through InstrumentUtil land in
 * per-type files kept by EventFileStore. Metric events go into .tmp files that later become .log
 * files, and crash events go into their own files. Publishing builds an EventsPublisherWorker
 * request with WorkPublisher and runs it once with a network, while the test server records each
 * upload by path. setUp forces the lazy host before the server starts. tearDown restores the
 * default uncaught-exception handler saved when the test instance was built, because the crash
 * test replaces it.
 */
package com.amazon.android.apay.commonlibrary

import android.app.Activity
import androidx.work.WorkInfo
import com.amazon.android.apay.commonlibrary.commonlib.exception.ApayUncaughtExceptionHandler
import com.amazon.android.apay.commonlibrary.commonlib.utils.InstrumentUtil
import com.amazon.android.apay.commonlibrary.instrumentationlib.publisher.WorkPublisher
import com.amazon.android.apay.commonlibrary.instrumentationlib.worker.EventsPublisherWorker
import com.amazon.android.apay.commonlibrary.instrumentationlib.writer.EventFileStore
import com.amazon.android.apay.commonlibrary.interfaces.model.ClientSdkData
import java.io.File
import java.sql.Timestamp
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.StandInServer
import testsupport.Host.uniqueWork
import testsupport.Host.waitFor
import testsupport.Host

@RunWith(RobolectricTestRunner::class)
class InstrumentationTest {
    private lateinit var server: StandInServer
    private val app by lazy { TestSupport.initHost() }
    private val store by lazy { EventFileStore(app) }
    /**
     * Captured when the test instance is built, before any test replaces the process-wide handler.
     */
    private val previousHandler = Thread.getDefaultUncaughtExceptionHandler()

    @Before
    fun setUp() {
        app
        server = Host.startServer()
    }

    @After
    fun tearDown() {
        Host.stopServer(server)
        Thread.setDefaultUncaughtExceptionHandler(previousHandler)
    }

    /**
     * Sorting by name puts the timestamped names oldest first.
     */
    private fun metricFiles() = store.listFiles("MetricEvent").sorted()

    @Test
    fun metricEventIsAppendedAndPublishAndSecurityProviderWorkAreScheduled() {
        InstrumentUtil.addMetricEvent("Initiate", "BrowsingManager", "STITCH")
        // Polls until the publish work is enqueued before reading the files.
        waitFor("the scheduled publish") { uniqueWork("MetricEventsRecordsPublisherWorker").isNotEmpty() }

        val name = metricFiles().single()
        // The first event opens a new .tmp file with the MetricEvent prefix.
        assertTrue(name.matches(Regex("MetricEvent-.*\\.tmp")))
        val event = JSONObject(store.readFile(name, "MetricEvent").trim())
        assertEquals("Initiate", event.getString("event"))
        assertEquals("BrowsingManager", event.getString("operation"))
        assertEquals("STITCH", event.getString("stitchingId"))
        assertEquals(WorkInfo.State.ENQUEUED, uniqueWork("MetricEventsRecordsPublisherWorker").single().state)
        // No Play services under Robolectric: the provider install fails, honestly.
        assertEquals(WorkInfo.State.FAILED, uniqueWork("GooglePlayServicesSecurityProviderWorker").single().state)
    }

    @Test
    fun fullFileTurnsToLogAndTheOldestFileGoesPastThirty() {
        // Thirty-one finished .log files, for seconds 10 to 40, which is one more than thirty.
        val oldest = (10..40).map { "MetricEvent-2020-01-01 00:00:$it.0.log" }
        oldest.forEach { store.writeFile(it, "{}\n", "MetricEvent") }
        val active = "MetricEvent-${Timestamp(System.currentTimeMillis())}.tmp"
        // Fills the active file almost to its limit, so the next event turns it into a .log.
        store.writeFile(active, "x".repeat(1990) + "\n", "MetricEvent")

        InstrumentUtil.addMetricEvent("Initiate", "BrowsingManager", "STITCH")
        waitFor("the rotation") { active.replace(".tmp", ".log") in metricFiles() }

        // After the rotation, 31 files remain: thirty of the old .log files plus the renamed
        // active file. Only the single oldest file is dropped.
        assertEquals("one file goes per event", oldest.drop(1) + active.replace(".tmp", ".log"), metricFiles())
    }

    private fun publish(clientId: String, eventType: String) {
        val request = WorkPublisher(ClientSdkData(clientId, app, "lib", "1.0", null))
            .createWorkRequest(EventsPublisherWorker::class.java, eventType).build()
        // Runs the request once with its network constraint met.
        Host.runOnceConnected(request)
    }

    @Test
    fun readyFilesAreEncryptedUploadedAndDeletedOn2xxAnd4xx() {
        Host.preferBouncyCastle()
        // This file has an old timestamp in its name and a last-modified time five minutes back,
        // which makes it ready to upload. The fresh file is recent and must stay.
        val ready = "MetricEvent-2020-01-01 00:00:00.0.tmp"
        val fresh = "MetricEvent-${Timestamp(System.currentTimeMillis())}.tmp"
        store.writeFile(ready, "{\"event\":\"Initiate\"}\n", "MetricEvent")
        File(store.metricDirectory, ready).setLastModified(System.currentTimeMillis() - 300_000)
        store.writeFile(fresh, "{\"event\":\"Completed\"}\n", "MetricEvent")

        // The library's own client id has no key: nothing can be encrypted, the file stays.
        publish("YOUR_CLIENT_ID", "MetricEvent")
        assertTrue(server.uploads().isEmpty())
        // A ready .tmp file that can't be uploaded is still renamed to .log and kept.
        assertTrue("kept, as a .log", ready.replace(".tmp", ".log") in metricFiles())

        // With a client id the publisher can encrypt for, the ready file goes to the metric-events
        // path in a single upload.
        publish("99541bef-5031-48f9-be9e-1c461ea7f7a9", "MetricEvent")
        val upload = server.uploads().single()
        assertEquals("/v3/sdk/metric-events", upload.key)
        val lines = upload.value.trimEnd().lines()
        // The uploaded body has four lines, with the client id as the fourth. The other three
        // lines aren't checked here.
        assertEquals(4, lines.size)
        assertEquals("99541bef-5031-48f9-be9e-1c461ea7f7a9", lines[3])
        // Only the fresh file is left, because the uploaded .log was deleted after the 2xx.
        assertEquals("the file is gone", listOf(fresh), metricFiles())

        store.writeFile("CrashEvent-S1.log", "{}", "CrashEvent")
        // A 5xx answer leaves the crash file for another attempt, while the 4xx that follows
        // removes it.
        server.setUploadStatus(500)
        publish("99541bef-5031-48f9-be9e-1c461ea7f7a9", "CrashEvent")
        assertEquals("/v3/sdk/crash-events", server.uploads().last().key)
        assertEquals("kept after 5xx", listOf("CrashEvent-S1.log"), store.listFiles("CrashEvent"))
        server.setUploadStatus(404)
        publish("99541bef-5031-48f9-be9e-1c461ea7f7a9", "CrashEvent")
        // Three uploads in all: the metric file and two crash attempts.
        assertEquals(3, server.uploads().size)
        assertTrue("deleted after 4xx", store.listFiles("CrashEvent").isEmpty())
    }

    @Test
    fun crashIsLoggedTheActivityFinishedAndThePreviousHandlerCalled() {
        var forwarded: Throwable? = null
        // Installed before the library handler is built, so that handler must pass the crash on to
        // this one.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> forwarded = e }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val crash = IllegalStateException("boom")

        ApayUncaughtExceptionHandler(activity, "STITCH").uncaughtException(Thread.currentThread(), crash)

        assertSame(crash, forwarded)
        assertTrue(activity.isFinishing)
        val event = JSONObject(store.readFile(store.listFiles("CrashEvent").single(), "CrashEvent"))
        assertEquals("STITCH", event.getString("stitchingId"))
        assertTrue(event.getString("stackTrace").contains("boom"))
        assertEquals(WorkInfo.State.ENQUEUED, uniqueWork("CrashEventsRecordsPublisherWorker").single().state)
        // The crash also leads to a metric event containing CrashOccurred, which may be written
        // later, so the test waits for it.
        waitFor("the crash metric") { metricFiles().any { store.readFile(it, "MetricEvent").contains("CrashOccurred") } }
        // The crash file is still present, because the enqueued publish hasn't run yet.
        assertFalse(store.listFiles("CrashEvent").isEmpty())
    }
}
