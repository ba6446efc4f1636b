/*
 * Robolectric tests of the payment-metadata role and of the library's service connections, each
 * run on a fresh host that setUp builds through TestSupport.initHost before creating a merchant
 * Activity. Tests fake installed apps, activities and services through Host, then call the library
 * and check what it returns, binds or throws. The metadata test connects its own binder by calling
 * PrefetchServiceConnection.onServiceConnected directly rather than binding. tearDown puts the
 * shared PrefetchServiceConnection.boundAgreement back to null, so each test starts with no
 * binder, whatever the previous test connected.
 */
package com.amazon.android.apay.commonlibrary

import android.app.Activity
import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.util.Base64
import com.amazon.android.apay.commonlibrary.commonlib.manager.AppConfigManager
import com.amazon.android.apay.commonlibrary.commonlib.manager.BoundServiceManager
import com.amazon.android.apay.commonlibrary.commonlib.service.PrefetchServiceConnection
import com.amazon.android.apay.commonlibrary.commonlib.utils.PackageVerifier
import com.amazon.android.apay.commonlibrary.interfaces.model.APayException
import com.amazon.android.apay.commonlibrary.interfaces.model.AmazonPaymentMetadataRequest
import com.amazon.android.apay.commonlibrary.interfaces.model.PaymentInstrumentType
import com.amazon.android.apay.commonlibrary.role.SDKPaymentMetadataRoleImpl
import com.google.gson.Gson
import java.security.MessageDigest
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
import prefetchAgreement.PrefetchAgreementInterface
import testsupport.Host

@RunWith(RobolectricTestRunner::class)
class PaymentMetadataTest {
    /**
     * The merchant's screen, passed as the context to every library call; rebuilt in setUp for
     * each test.
     */
    private lateinit var merchant: Activity

    /** The shopping app's prefetch service, as a local binder. */
    private class PrefetchService : PrefetchAgreementInterface.Stub() {
        /**
         * Keeps the last request text the library sent, so the test can assert its exact form.
         */
        var asked: String? = null
        /**
         * Gives the same JSON for every request; its deviceId D1 is what the test expects to find
         * inside deviceDetails.
         */
        override fun fetchDetails(request: String): String {
            asked = request
            return """{"deviceId":"D1"}"""
        }
    }

    @Before
    fun setUp() {
        TestSupport.initHost()
        // setup() drives the Activity through create, start and resume, so the library gets a live
        // Activity context.
        merchant = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun tearDown() {
        PrefetchServiceConnection.boundAgreement = null
    }

    private fun fetch(): JSONObject {
        val encoded = SDKPaymentMetadataRoleImpl().fetchPaymentMetadata(AmazonPaymentMetadataRequest(PaymentInstrumentType.WALLET), merchant)
        // The role's answer is Base64 text; decoded, it is a JSON string literal, which Gson
        // unwraps to the object text that JSONObject then parses.
        return JSONObject(Gson().fromJson(String(Base64.decode(encoded, Base64.DEFAULT)), String::class.java))
    }

    @Test
    fun upiAppsAndDeviceDetailsOfTheBoundService() {
        // A UPI app with a freshly generated certificate and version 3.1, which must reappear as
        // the version in appDetails.
        Host.installPackage("com.upi.app", Host.otherCertificate(), "3.1")
        // An activity for browsable VIEW intents with the upi scheme; the assertions below expect
        // the library to list its package in appDetails.
        Host.addActivity(ComponentName("com.upi.app", "com.upi.app.Pay"), IntentFilter(Intent.ACTION_VIEW).apply {
            addDataScheme("upi")
            addCategory(Intent.CATEGORY_BROWSABLE)
            addCategory(Intent.CATEGORY_DEFAULT)
        })
        // With no binder connected, deviceDetails is present but empty rather than missing.
        assertEquals("no service bound", "", fetch().getString("deviceDetails"))

        val service = PrefetchService()
        // Hands the local binder to the library as if the system had connected the shopping app's
        // service.
        PrefetchServiceConnection(Host.app()).onServiceConnected(ComponentName("shop", "PrefetchService"), service)
        val metadata = fetch()

        val app = metadata.getJSONArray("appDetails").getJSONObject(0)
        assertEquals("com.upi.app", app.getString("packageName"))
        assertEquals("3.1", app.getString("version"))
        assertTrue(app.has("applicationName"))
        assertEquals("D1", JSONObject(metadata.getString("deviceDetails")).getString("deviceId"))
        // The request text carries the WALLET instrument type from fetch as useCase and asks for
        // the device binding details.
        assertEquals("PrefetchRequest(useCase='WALLET', intentType='getDeviceBindingDetails')", service.asked)

        // After a disconnect, deviceDetails is empty again, so the earlier D1 answer is not kept.
        PrefetchServiceConnection(Host.app()).onServiceDisconnected(ComponentName("shop", "PrefetchService"))
        assertEquals("", fetch().getString("deviceDetails"))
    }

    @Test
    fun bindsOnlyAPrefetchServiceSignedWithTheExpectedCertificate() {
        val shop = "in.amazon.mShop.android.shopping"
        // The shopping app's package, offering a service for the prefetch action but signed with a
        // new certificate that cannot be the expected one.
        Host.installPackage(shop, Host.otherCertificate())
        Host.addService(ComponentName(shop, "PrefetchService"), "com.amazon.mShop.kuber.service.PREFETCH_SERVICE")

        BoundServiceManager().createBoundServiceConnection(merchant)

        // The application shadow's list of bound connections stays empty, so the library made no
        // bind for the wrongly signed service.
        assertTrue(shadowOf(Host.app()).boundServiceConnections.isEmpty())
    }

    @Test
    fun certificateMatchesItsLowerCaseSha256Only() {
        val certificate = Host.otherCertificate()
        // Lowercase hex of the SHA-256 digest of the certificate bytes, two digits per byte, 64
        // characters in all; %02x of a negative Byte still gives two digits, since Formatter reads
        // it as unsigned.
        val sha256 = MessageDigest.getInstance("SHA-256").digest(certificate.toByteArray()).joinToString("") { "%02x".format(it) }
        assertTrue(PackageVerifier.isSignatureMatching(sha256, certificate))
        // A second call generates a new key pair, so this certificate differs and the same hash
        // must not match it.
        assertFalse(PackageVerifier.isSignatureMatching(sha256, Host.otherCertificate()))
    }

    @Test
    fun aContextOtherThanActivityOrApplicationIsRefused() {
        // A ContextWrapper around the Application is neither an Activity nor an Application
        // itself, which both connection calls must refuse.
        val wrapper = ContextWrapper(Host.app())
        for (connect in listOf({ BoundServiceManager().createBoundServiceConnection(wrapper) },
                               { AppConfigManager().createArcusConnection(wrapper, "M1") })) {
            try {
                connect()
                // Reached only if connect() returned without throwing.
                fail()
            } catch (error: APayException) {
                assertEquals("Initialisation Error", error.errorType)
            }
        }
    }
}
