/*
 * Tests the browsing flow under Robolectric. startBrowsing and getBrowsingIntent fill a
 * BrowsingRequest and pick the screen to start, and their failures come back wrapped in
 * AmazonPayError. BrowsingActivity opens a plain browser or a custom tab, gets the redirect
 * through RedirectUriReceiverActivity, and finishes with success, cancellation or a browsing
 * error. The request travels as the BrowsingActivityRequest extra, from the starting intent
 * through recreation. launch builds the screen with a fixed request and idles the main looper
 * before any test reads what the screen started.
 */
package com.amazon.android.apay.commonlibrary

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.widget.TextView
import com.amazon.android.apay.commonlibrary.browsinglib.activity.BrowsingActivity
import com.amazon.android.apay.commonlibrary.browsinglib.activity.RedirectUriReceiverActivity
import com.amazon.android.apay.commonlibrary.browsinglib.model.BrowsingRequest
import com.amazon.android.apay.commonlibrary.browsinglib.role.SDKBrowsingRoleImpl
import com.amazon.android.apay.commonlibrary.commonlib.manager.AppConfigManager
import com.amazon.android.apay.commonlibrary.interfaces.model.AmazonPayError
import com.amazon.android.apay.commonlibrary.interfaces.model.AmazonPayTransactionRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import testsupport.Host

@RunWith(RobolectricTestRunner::class)
class BrowsingTest {
    /**
     * This URL already has a query, so the stitching id is expected to be appended with an
     * ampersand.
     */
    private val payUrl = "https://pay.example/checkout?order=1"
    private lateinit var merchant: Activity

    @Before
    fun setUp() {
        TestSupport.initHost()
        merchant = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    /**
     * Reads the request the browsing screen gets; the !! fails the test when the extra is absent.
     */
    private fun browsingRequest(intent: Intent): BrowsingRequest = intent.getParcelableExtra("BrowsingActivityRequest")!!

    @Test
    fun startBrowsingStartsTheBrowserScreenForResult() {
        // Request code 7 must come back on the intent that was started for result.
        SDKBrowsingRoleImpl().startBrowsing(AmazonPayTransactionRequest(payUrl, hashMapOf("MERCHANT_ID" to "M1")), merchant, 7)

        val started = shadowOf(merchant).nextStartedActivityForResult
        assertEquals(7, started.requestCode)
        assertEquals(BrowsingActivity::class.java.name, started.intent.component!!.className)
        val request = browsingRequest(started.intent)
        // The expected URL is built from the stitching id the request carries, because that id is
        // generated.
        assertEquals("$payUrl&stitchingId=${request.stitchingId}", request.payUrl)
        assertEquals("M1", request.merchantId)
    }

    @Test
    fun getBrowsingIntentGivesTheSameChoiceWithoutStarting() {
        // Returns a map holding the intent under Intent and an Options entry, and starts nothing
        // itself.
        val target = SDKBrowsingRoleImpl().getBrowsingIntent(AmazonPayTransactionRequest("https://pay.example/checkout"), merchant)

        val request = browsingRequest(target["Intent"] as Intent)
        // No query to extend, no merchant id given: the URL stays and the package name stands in.
        assertEquals("https://pay.example/checkout", request.payUrl)
        assertEquals(merchant.packageName, request.merchantId)
        // containsKey tells a present, null Options entry apart from a missing one.
        assertTrue(target.containsKey("Options"))
        assertNull(target["Options"])
        assertNull(shadowOf(merchant).nextStartedActivity)
    }

    @Test
    fun shoppingAppWithAnotherCertificateIsNotChosen() {
        // The synced configuration first turns isSuperSDKEnabled on, so the shopping app's
        // different certificate is left as the thing that decides the choice.
        val server = Host.startServer()
        server.setConfiguration("""{"isSuperSDKEnabled":true,"syncInterval":900000}""")
        AppConfigManager().createArcusConnection(merchant, "M1")
        Host.waitFor("the app view enabled") { AppConfigManager().getConfigData(merchant, "M1").getBoolean("isSuperSDKEnabled") }
        Host.stopServer(server)
        val shop = "in.amazon.mShop.android.shopping"
        // The package is installed with another certificate and gets an activity whose filter
        // matches the payment rendering action, scheme and default category.
        Host.installPackage(shop, Host.otherCertificate())
        Host.addActivity(ComponentName(shop, "com.amazon.mShop.kuber.rendering.activity.KuberRenderingActivity"),
            IntentFilter("com.amazon.mShop.kuber.rendering.activity.PaymentRenderingService").apply {
                addDataScheme("apay_wallet_intent")
                addCategory(Intent.CATEGORY_DEFAULT)
            })

        SDKBrowsingRoleImpl().startBrowsing(AmazonPayTransactionRequest(payUrl, hashMapOf("MERCHANT_ID" to "M1")), merchant, 7)

        // Even so, the browsing screen is the one started.
        assertEquals(BrowsingActivity::class.java.name, shadowOf(merchant).nextStartedActivityForResult.intent.component!!.className)
    }

    @Test
    fun failuresSurfaceAsAmazonPayError() {
        // A non-String MERCHANT_ID of 42 makes startBrowsing fail with a ClassCastException
        // wrapped as PAYMENT_ERROR. getBrowsingIntent reports the same input as ERROR.
        val badRequest = AmazonPayTransactionRequest(payUrl, hashMapOf("MERCHANT_ID" to 42))
        try {
            SDKBrowsingRoleImpl().startBrowsing(badRequest, merchant, 7)
            fail()
        } catch (error: AmazonPayError) {
            assertEquals("PAYMENT_ERROR", error.errorType)
            assertTrue(error.throwable is ClassCastException)
        }
        try {
            SDKBrowsingRoleImpl().getBrowsingIntent(badRequest, merchant)
            fail()
        } catch (error: AmazonPayError) {
            assertEquals("ERROR", error.errorType)
        }
        // With activity checking on and the browsing activity removed from the package manager,
        // starting fails and the ActivityNotFoundException becomes the error's throwable.
        shadowOf(Host.app()).checkActivities(true)
        shadowOf(Host.app().packageManager).removeActivity(ComponentName(Host.app(), BrowsingActivity::class.java))
        try {
            SDKBrowsingRoleImpl().startBrowsing(AmazonPayTransactionRequest(payUrl), merchant, 7)
            fail()
        } catch (error: AmazonPayError) {
            assertTrue(error.throwable is ActivityNotFoundException)
        }
    }

    /**
     * Builds the screen with stitching id STITCH, merchant M1 and #000000, then idles the main
     * looper for 100 ms so that anything the screen posted has run.
     */
    private fun launch(): ActivityController<BrowsingActivity> {
        val intent = Intent(Host.app(), BrowsingActivity::class.java)
            .putExtra("BrowsingActivityRequest", BrowsingRequest(payUrl, "STITCH", "M1", "#000000"))
        val controller = Robolectric.buildActivity(BrowsingActivity::class.java, intent).setup()
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS)
        return controller
    }

    @Test
    fun redirectThroughTheReceiverFinishesWithSuccess() {
        val controller = launch()
        // Without a custom tabs browser, the screen opens a plain ACTION_VIEW browser. The
        // stitching id is sent as the x-amz-sdk-stitching-id entry of the browser headers bundle.
        val browser = shadowOf(controller.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals(payUrl, browser.dataString)
        assertEquals("STITCH", browser.getBundleExtra("com.android.browser.headers")!!.getString("x-amz-sdk-stitching-id"))

        val redirectUri = Uri.parse("merchant://pay/result?status=ok")
        // The receiver finishes at once and forwards to BrowsingActivity with CLEAR_TOP and
        // SINGLE_TOP set, so the screen already open is the one that gets the redirect.
        val receiver = Robolectric.buildActivity(RedirectUriReceiverActivity::class.java, Intent(Intent.ACTION_VIEW, redirectUri)).create().get()
        assertTrue(receiver.isFinishing)
        val forwarded = shadowOf(receiver).nextStartedActivity
        assertEquals(BrowsingActivity::class.java.name, forwarded.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP, forwarded.flags)

        // Once the forwarded intent reaches the screen, the screen finishes with RESULT_OK and
        // puts the redirect Uri under SUCCESS.
        Host.comeBack(controller, forwarded)
        val activity = controller.get()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(redirectUri, shadowOf(activity).resultIntent.getParcelableExtra<Uri>("SUCCESS"))

        // A later redirect starts a new screen, which has no request and finishes.
        assertTrue(Robolectric.buildActivity(BrowsingActivity::class.java, forwarded).create().destroy().get().isFinishing)
    }

    @Test
    fun comingBackWithoutRedirectCancels() {
        val controller = launch()
        // Coming back with no redirect counts as a cancel. The loading text changes to the
        // canceling message and the result is RESULT_CANCELED, with a PAYMENT_ERROR under ERROR.
        Host.comeBack(controller, null)

        val activity = controller.get()
        assertEquals(activity.getString(R.string.canceling_your_amazon_pay_transaction),
            activity.findViewById<TextView>(R.id.loading_text)!!.text.toString())
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        val error = shadowOf(activity).resultIntent.getParcelableExtra<AmazonPayError>("ERROR")!!
        assertEquals("PAYMENT_ERROR", error.errorType)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun stateSurvivesRecreation() {
        val controller = launch()
        // Takes the first browser launch off the list, so the check below sees only launches made
        // after recreation.
        shadowOf(controller.get()).nextStartedActivity
        controller.pause().stop()
        // After recreation the request still marks the browser as launched and keeps its stitching
        // id, so a further 200 ms of looper time opens no second browser.
        controller.recreate()

        assertTrue(controller.get().request.isBrowserLaunched)
        assertEquals("STITCH", controller.get().request.stitchingId)
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS)
        assertNull("no second browser launch", shadowOf(controller.get()).nextStartedActivity)
    }

    @Test
    fun customTabOpensWhenACustomTabsBrowserIsInstalled() {
        // A package that offers the CustomTabsService action makes the screen open a custom tab in
        // that package, with the URL and the session extra set.
        Host.installPackage("com.android.chrome", Host.otherCertificate())
        Host.addService(ComponentName("com.android.chrome", "CustomTabsService"), "android.support.customtabs.action.CustomTabsService")

        val tab = shadowOf(launch().get()).nextStartedActivity
        assertEquals("com.android.chrome", tab.`package`)
        assertEquals(payUrl, tab.dataString)
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"))
    }

    @Test
    fun noBrowserFinishesWithBrowsingError() {
        // With activity checking on and no browser installed, nothing can open the URL. The screen
        // then finishes RESULT_CANCELED with BROWSING_EXPERIENCE_ERROR.
        shadowOf(Host.app()).checkActivities(true)
        val activity = launch().get()

        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        assertEquals("BROWSING_EXPERIENCE_ERROR", shadowOf(activity).resultIntent.getParcelableExtra<AmazonPayError>("ERROR")!!.errorType)
    }
}
