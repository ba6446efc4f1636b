/*
 * Tests event recording and publishing under Robolectric. A metric event is appended as a JSON
 * line to the one active .tmp file and a publish is scheduled. A full file is renamed to .log and
 * the folder is trimmed to thirty files, oldest first. The publisher worker uploads ready files,
 * deleting them after 2xx and 4xx replies and keeping them after a 5xx. The uncaught exception
 * handler records crash events only for this library's errors. Each test uses a local server and
 * puts the previous default exception handler back afterwards.
 */
package com.amazon.android.apay.commonlibrary

import android.app.Activity
import androidx.work.WorkInfo
import com.amazon.android.apay.commonlibrary.commonlib.exception.ApayUncaughtExceptionHandler
import com.amazon.android.apay.commonlibrary.commonlib.utils.InstrumentUtil
import com.amazon.android.apay.commonlibrary.instrumentationlib.publisher.EventsPublisher
import com.amazon.android.apay.commonlibrary.instrumentationlib.worker.EventsPublisherWorker
import com.amazon.android.apay.commonlibrary.instrumentationlib.writer.EventFileWriter
import com.amazon.android.apay.commonlibrary.interfaces.model.AmazonPayError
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
    private val writer by lazy { EventFileWriter(app) }
    /**
     * Captured when the test instance is constructed, before any test replaces it, so tearDown can
     * restore it.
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
     * Names carry their timestamps, so sorting puts the oldest file first.
     */
    private fun metricFiles() = writer.getFiles("MetricEvent").sorted()

    /**
     * A name in the writer's MetricEvent-<Timestamp>.tmp form, dated minutesAgo minutes back,
     * whose date getFirstTimestamp can parse again.
     */
    private fun metricFileName(minutesAgo: Long) = "MetricEvent-${Timestamp(System.currentTimeMillis() - minutesAgo * 60_000)}.tmp"

    @Test
    fun metricEventIsAppendedToTheActiveFileAndAPublishIsScheduled() {
        // Recording is waited on at each step: first the file, then the trailing newline, then the
        // scheduled publish.
        InstrumentUtil.addMetricEvent("Initiate", "BrowsingManager", "STITCH")
        waitFor("the metric file") { metricFiles().isNotEmpty() }

        val name = metricFiles().single()
        assertTrue(name.matches(Regex("MetricEvent-.*\\.tmp")))
        waitFor("the event line") { writer.readFileContent(name, "MetricEvent").endsWith("\n") }
        val event = JSONObject(writer.readFileContent(name, "MetricEvent").trim())
        assertEquals("Initiate", event.getString("event"))
        assertEquals("BrowsingManager", event.getString("operation"))
        assertEquals("STITCH", event.getString("stitchingId"))
        waitFor("the scheduled publish") { uniqueWork("MetricEventsRecordsPublisherWorker").isNotEmpty() }
        // Exactly one publish exists under this unique name, and it is enqueued.
        assertEquals(WorkInfo.State.ENQUEUED, uniqueWork("MetricEventsRecordsPublisherWorker").single().state)

        InstrumentUtil.addMetricEvent("Completed", "BrowsingManager", "STITCH")
        // Two events, plus the empty string after the last newline, make three lines, and still no
        // second file appears.
        waitFor("the second line") { writer.readFileContent(name, "MetricEvent").lines().size == 3 }
        assertEquals("one active file", 1, metricFiles().size)
    }

    @Test
    fun fullFileTurnsToLogAndTheOldestFilesGoPastThirty() {
        // Thirty-one .log files dated 00:00:10 through 00:00:40, which sort oldest first by name.
        val oldest = (10..40).map { "MetricEvent-2020-01-01 00:00:$it.0.log" }
        oldest.forEach { writer.writeToFile(it, "{}\n", "MetricEvent") }
        val active = metricFileName(0)
        // 1990 characters plus a newline make the active file full, so the next event turns it
        // into a .log file.
        writer.writeToFile(active, "x".repeat(1990) + "\n", "MetricEvent")

        InstrumentUtil.addMetricEvent("Initiate", "BrowsingManager", "STITCH")
        waitFor("the rotation") { active.replace(".tmp", ".log") in metricFiles() }

        assertFalse(active in metricFiles())
        // Thirty-one old files plus the renamed active file make 32. Trimming to thirty drops the
        // two oldest, :10 and :11, which leaves 29 old files followed by the renamed file.
        assertEquals("the oldest go", oldest.drop(2) + active.replace(".tmp", ".log"), metricFiles())
    }

    /**
     * Builds the publish request through EventsPublisher for the given token and event type, and
     * runs it once on a connected network.
     */
    private fun publish(clientToken: String, eventType: String) {
        val request = EventsPublisher(ClientSdkData(clientToken, app, "lib", "1.0", null))
            .createOneTimeWorkRequest(EventsPublisherWorker::class.java, eventType).build()
        Host.runOnceConnected(request)
    }

    @Test
    fun readyFilesAreEncryptedUploadedAndDeletedOn2xxAnd4xx() {
        Host.preferBouncyCastle()
        // One file is five minutes old and one is brand new. Only the older file is published, and
        // the fresh one stays.
        val ready = metricFileName(5)
        val fresh = metricFileName(0)
        writer.writeToFile(ready, "{\"event\":\"Initiate\"}\n", "MetricEvent")
        writer.writeToFile(fresh, "{\"event\":\"Completed\"}\n", "MetricEvent")

        // The library's own client token has no key: nothing can be encrypted, the file stays.
        publish("YOUR_CLIENT_TOKEN", "MetricEvent")
        assertTrue(server.uploads().isEmpty())
        assertTrue("kept, as a .log", ready.replace(".tmp", ".log") in metricFiles())

        // With a token that has a key, the ready file goes to /v3/sdk/metric-events as a four-line
        // body whose last line is the client id, and the file is then deleted.
        publish("YOUR_CLIENT_ID_1", "MetricEvent")
        val upload = server.uploads().single()
        assertEquals("/v3/sdk/metric-events", upload.key)
        val lines = upload.value.trimEnd().lines()
        assertEquals(4, lines.size)
        assertEquals("YOUR_CLIENT_ID_1", lines[3])
        assertEquals("the file is gone", listOf(fresh), metricFiles())

        // Crash files go to /v3/sdk/crash-events. A 503 keeps the file for a later try, a 400
        // deletes it, and the total of 3 uploads shows both attempts were sent.
        writer.writeToFile("CrashEvent-S1.log", "{}", "CrashEvent")
        server.setUploadStatus(503)
        publish("YOUR_CLIENT_ID_1", "CrashEvent")
        assertEquals("/v3/sdk/crash-events", server.uploads().last().key)
        assertEquals("kept after 5xx", listOf("CrashEvent-S1.log"), writer.getFiles("CrashEvent"))
        server.setUploadStatus(400)
        publish("YOUR_CLIENT_ID_1", "CrashEvent")
        assertEquals(3, server.uploads().size)
        assertTrue("deleted after 4xx", writer.getFiles("CrashEvent").isEmpty())
    }

    @Test
    fun crashOfThisLibraryIsLoggedTheActivityFinishedAndThePreviousHandlerCalled() {
        var forwarded: Throwable? = null
        // Records whatever the handler under test forwards to the default handler.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> forwarded = e }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

        // The only stack frame belongs to a merchant class, so the crash is not this library's. It
        // is forwarded and the activity is finished, but no crash event is written.
        val other = IllegalStateException("elsewhere").apply { stackTrace = arrayOf(StackTraceElement("com.merchant.App", "onClick", "App.kt", 1)) }
        ApayUncaughtExceptionHandler(activity, "STITCH").uncaughtException(Thread.currentThread(), other)
        assertSame(other, forwarded)
        assertTrue(activity.isFinishing)
        assertTrue("no crash event for other crashes", writer.getFiles("CrashEvent").isEmpty())

        Thread.setDefaultUncaughtExceptionHandler { _, e -> forwarded = e }
        // An AmazonPayError counts as this library's crash. It is forwarded and a crash event
        // holding the stitching id and the stack trace is written. A crash publish is enqueued and
        // a CrashOccurred metric event is added.
        val crash = AmazonPayError("PAYMENT_ERROR", "boom")
        ApayUncaughtExceptionHandler(activity, "STITCH").uncaughtException(Thread.currentThread(), crash)
        assertSame(crash, forwarded)
        val crashFile = writer.getFiles("CrashEvent").single()
        val event = JSONObject(File(File(app.filesDir, "CrashEvent"), crashFile).readText())
        assertEquals("STITCH", event.getString("stitchingId"))
        assertTrue(event.getString("stackTrace").contains("boom"))
        assertEquals(WorkInfo.State.ENQUEUED, uniqueWork("CrashEventsRecordsPublisherWorker").single().state)
        waitFor("the crash metric") { metricFiles().any { writer.readFileContent(it, "MetricEvent").contains("CrashOccurred") } }
    }
}
