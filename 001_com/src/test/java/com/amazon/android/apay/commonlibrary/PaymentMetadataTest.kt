/*
 * Robolectric tests of the payment metadata call and of binding the shopping app's prefetch
 * service. Each test starts from an initialised host and a fresh merchant activity. fetch runs the
 * metadata role and decodes its result into JSON, and the tests read two parts of it: the
 * appDetails list of UPI-capable apps and the deviceDetails object. The binding state lives in
 * static fields of BoundServiceManager and BoundServiceHolder, so tearDown resets them after every
 * test. Without that reset, one test's bound service or cached device details would reach the next
 * test.
 */
package com.amazon.android.apay.commonlibrary

import DrabeLio.DrabeLioInterface
import android.app.Activity
import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.util.Base64
import com.amazon.android.apay.commonlibrary.commonlib.manager.BoundServiceManager
import com.amazon.android.apay.commonlibrary.commonlib.service.BoundServiceHolder
import com.amazon.android.apay.commonlibrary.interfaces.model.AmazonPayError
import com.amazon.android.apay.commonlibrary.interfaces.model.AmazonPayTransactionMetadataRequest
import com.amazon.android.apay.commonlibrary.role.SDKPaymentMetadataRoleImpl
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testsupport.Host

@RunWith(RobolectricTestRunner::class)
class PaymentMetadataTest {
    private lateinit var merchant: Activity
    /**
     * Every fetch reuses this one request with merchant id M1. The tests vary only what is
     * installed or bound.
     */
    private val request = AmazonPayTransactionMetadataRequest(hashMapOf("MERCHANT_ID" to "M1"))

    /** The shopping app's prefetch service, as a local binder. */
    private class PrefetchService(private val details: String) : DrabeLioInterface.Stub() {
        // Keeps the last message the library sent, so a test can check the exact request text.
        var asked: String? = null
        override fun sendMessage(msg: String): String {
            asked = msg
            // Answers with the device details Base64-encoded with NO_WRAP, so there are no line
            // breaks, inside a responseValue field. The live-details test expects the library to
            // decode this back to the original JSON.
            return JSONObject().put("responseValue", Base64.encodeToString(details.toByteArray(), Base64.NO_WRAP)).toString()
        }
    }

    @Before
    fun setUp() {
        TestSupport.initHost()
        merchant = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun tearDown() {
        // These flags and the future are static, shared by every test in the process, so they are
        // cleared here.
        BoundServiceManager.isMshopInstalled = false
        BoundServiceHolder.isServiceConnected = false
        BoundServiceHolder.deviceDetailsFuture = null
    }

    private fun fetch(): JSONObject {
        val encoded = SDKPaymentMetadataRoleImpl().fetchPaymentMetadata(request, merchant)
        // Decoding with URL_SAFE means the role's output must be URL-safe Base64 of a JSON object.
        return JSONObject(String(Base64.decode(encoded, Base64.URL_SAFE)))
    }

    private fun installUpiApp(packageName: String) {
        // The app gets a certificate other than the expected one and version 3.1, and that version
        // shows up in its appDetails entry.
        Host.installPackage(packageName, Host.otherCertificate(), "3.1")
        // Registers an activity for VIEW intents with the upi scheme and the BROWSABLE and DEFAULT
        // categories, so an implicit upi: intent resolves to it.
        Host.addActivity(ComponentName(packageName, "$packageName.Pay"), IntentFilter(Intent.ACTION_VIEW).apply {
            addDataScheme("upi")
            addCategory(Intent.CATEGORY_BROWSABLE)
            addCategory(Intent.CATEGORY_DEFAULT)
        })
    }

    @Test
    fun listsUpiAppsCappedByConfigAndEmptyDeviceDetailsWithoutShoppingApp() {
        (1..11).forEach { installUpiApp("com.upi.app$it") }

        // Eleven UPI apps are installed, one more than the cap of 10, and no shopping app service
        // is connected. So the list must be cut to ten, and deviceDetails must be an empty object.
        val metadata = fetch()
        val apps = metadata.getJSONArray("appDetails")
        assertEquals("maxSizeOfAppDetailsList of the bundled configuration", 10, apps.length())
        assertTrue(apps.getJSONObject(0).getString("packageName").startsWith("com.upi.app"))
        assertEquals("3.1", apps.getJSONObject(0).getString("version"))
        assertEquals(0, metadata.getJSONObject("deviceDetails").length())
    }

    @Test
    fun deviceDetailsComeLiveFromTheServiceThenFromThePersistedCopy() {
        // Behind the certificate check: the prefetch service of a verified shopping app was bound.
        BoundServiceManager.isMshopInstalled = true
        // The installed flag is set, but no service has connected and nothing has been saved yet,
        // so deviceDetails stays empty.
        assertEquals("nothing persisted yet", 0, fetch().getJSONObject("deviceDetails").length())

        val service = PrefetchService("""{"deviceId":"D1"}""")
        val holder = BoundServiceHolder(merchant.applicationContext)
        // Hands the local binder straight to the holder without bindService. The next fetch then
        // queries this service live.
        holder.onServiceConnected(ComponentName("shop", "PrefetchService"), service)
        assertEquals("D1", fetch().getJSONObject("deviceDetails").getString("deviceId"))
        assertEquals("PrefetchRequest(useCase='WALLET', intentType='getDeviceBindingDetails')", service.asked)

        // After the disconnect, fetch must fall back to the copy saved from the live answer. That
        // copy is marked with isStale as the string true.
        holder.onServiceDisconnected(ComponentName("shop", "PrefetchService"))
        val persisted = fetch().getJSONObject("deviceDetails")
        assertEquals("D1", persisted.getString("deviceId"))
        assertEquals("true", persisted.getString("isStale"))
    }

    @Test
    fun bindsOnlyAPrefetchServiceSignedWithTheExpectedCertificate() {
        val shop = "in.amazon.mShop.android.shopping"
        // The shopping app's package is installed with a different certificate and exposes a
        // service for the prefetch action. Binding must be refused because of the certificate.
        Host.installPackage(shop, Host.otherCertificate())
        Host.addService(ComponentName(shop, "PrefetchService"), "com.amazon.mShop.kuber.service.PREFETCH_SERVICE")

        BoundServiceManager().createBoundServiceConnection(merchant)

        assertFalse(BoundServiceManager.isMshopInstalled)
        // The application has no registered ServiceConnection, so no bindService call was made.
        assertTrue(shadowOf(Host.app()).boundServiceConnections.isEmpty())
    }

    @Test
    fun aContextOtherThanActivityOrApplicationIsRefused() {
        try {
            // A ContextWrapper around the application is neither an Activity nor an Application
            // itself. fail() catches the case where the call returns normally.
            BoundServiceManager().createBoundServiceConnection(ContextWrapper(Host.app()))
            fail()
        } catch (error: AmazonPayError) {
            assertEquals("Initialisation Error", error.errorType)
        }
    }
}
