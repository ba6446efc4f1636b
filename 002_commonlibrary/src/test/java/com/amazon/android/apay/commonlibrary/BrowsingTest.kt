/*
 * Robolectric tests of the browsing flow, covering three pieces: starting a payment from a
 * merchant activity, the BrowsingActivity that opens the browser, and the redirect receiver that
 * forwards the result. syncSuperSdkEnabled serves a configuration, connects the config client and
 * polls until getConfigData reports the flag, so startBrowsing reads a settled value. launch
 * starts BrowsingActivity with the pay url, client id and stitching id extras, then idles the main
 * looper so the browser launch runs. Host.comeBack then returns to the activity with either the
 * forwarded redirect intent or nothing. Results are read from the activity's result code and its
 * SUCCESS or ERROR extra.
 */
package com.amazon.android.apay.commonlibrary

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.widget.TextView
import com.amazon.android.apay.commonlibrary.browsinglib.activity.BrowsingActivity
import com.amazon.android.apay.commonlibrary.browsinglib.activity.RedirectUriReceiverActivity
import com.amazon.android.apay.commonlibrary.browsinglib.role.SDKBrowsingRoleImpl
import com.amazon.android.apay.commonlibrary.commonlib.manager.AppConfigManager
import com.amazon.android.apay.commonlibrary.interfaces.model.APayException
import com.amazon.android.apay.commonlibrary.interfaces.model.AmazonPaymentRequest
import com.amazon.android.apay.commonlibrary.interfaces.model.PaymentInstrumentType
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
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
import stubs.StandInServer
import testsupport.Host.waitFor
import testsupport.Host

@RunWith(RobolectricTestRunner::class)
class BrowsingTest {
    private val payUrl = "https://pay.example/checkout?order=1"
    private lateinit var merchant: Activity
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        TestSupport.initHost()
        server = Host.startServer()
        merchant = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun tearDown() = Host.stopServer(server)

    private fun syncSuperSdkEnabled(enabled: Boolean) {
        server.setConfiguration("""{"isSuperSDKEnabled":$enabled,"syncInterval":900000}""")
        AppConfigManager().createArcusConnection(Host.app(), "M1")
        waitFor("the synced configuration") {
            // getConfigData can throw before the first sync stores anything, so an exception
            // counts as not synced yet.
            runCatching { AppConfigManager().getConfigData(Host.app(), "M1").getBoolean("isSuperSDKEnabled") == enabled }.getOrDefault(false)
        }
    }

    /**
     * Request code 7 is passed so the tests can find it again on the intent started for result.
     */
    private fun pay(data: HashMap<String, Any?>?) =
        SDKBrowsingRoleImpl().startBrowsing(AmazonPaymentRequest(PaymentInstrumentType.WALLET, payUrl, data), merchant, 7)

    @Test
    fun startBrowsingStartsTheBrowserScreenUnlessTheConfigurationEnablesTheAppView() {
        syncSuperSdkEnabled(false)
        // With the app view disabled, the request goes to BrowsingActivity, and the merchant id
        // travels as CLIENT_ID.
        pay(hashMapOf("MERCHANT_ID" to "M1", "CUSTOM_TAB_TOOLBAR_COLOR" to "#000000"))
        val browser = shadowOf(merchant).nextStartedActivityForResult
        assertEquals(7, browser.requestCode)
        assertEquals(BrowsingActivity::class.java.name, browser.intent.component!!.className)
        assertEquals(payUrl, browser.intent.getStringExtra("PAY_URL"))
        assertEquals("M1", browser.intent.getStringExtra("CLIENT_ID"))

        syncSuperSdkEnabled(true)
        // With the flag enabled, the same request targets the shopping app's rendering activity
        // instead.
        pay(hashMapOf("MERCHANT_ID" to "M1"))
        val app = shadowOf(merchant).nextStartedActivityForResult.intent
        assertEquals("com.amazon.mShop.kuber.rendering.activity.KuberRenderingActivity", app.component!!.className)
        assertEquals(payUrl, app.getStringExtra("PAY_URL"))

        // VIEW_TYPE WEB_BROWSER overrides the enabled flag and sends the request back to
        // BrowsingActivity.
        pay(hashMapOf("MERCHANT_ID" to "M1", "VIEW_TYPE" to "WEB_BROWSER"))
        assertEquals(BrowsingActivity::class.java.name, shadowOf(merchant).nextStartedActivityForResult.intent.component!!.className)
    }

    @Test
    fun invalidRequestsAreWrappedAsPaymentError() {
        // Two cases are invalid: a null data map, and a map without MERCHANT_ID. Each must surface
        // as an APayException of type PAYMENT_ERROR wrapping an IllegalArgumentException, and must
        // start nothing.
        for (data in listOf(null, hashMapOf<String, Any?>("VIEW_TYPE" to "WEB_BROWSER"))) {
            try {
                pay(data)
                fail()
            } catch (error: APayException) {
                assertEquals("PAYMENT_ERROR", error.errorType)
                assertTrue(error.throwable is IllegalArgumentException)
            }
        }
        assertNull(shadowOf(merchant).nextStartedActivityForResult)
    }

    private fun launch(): ActivityController<BrowsingActivity> {
        val intent = Intent(Host.app(), BrowsingActivity::class.java)
            .putExtra("PAY_URL", payUrl).putExtra("CLIENT_ID", "M1").putExtra("STITCHING_ID", "STITCH")
        val controller = Robolectric.buildActivity(BrowsingActivity::class.java, intent).setup()
        // Lets 100 ms of main-looper time pass so work the activity posted, including the browser
        // launch, gets to run.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        return controller
    }

    /**
     * ERROR holds a JSON string with ERROR_TYPE and MESSAGE fields.
     */
    private fun error(activity: Activity) = JSONObject(shadowOf(activity).resultIntent.getStringExtra("ERROR")!!)

    @Test
    fun redirectThroughTheReceiverFinishesWithSuccess() {
        val controller = launch()
        val browser = shadowOf(controller.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals(payUrl, browser.dataString)
        // The client id goes into the browser headers bundle of the VIEW intent as a request
        // header.
        assertEquals("M1", browser.getBundleExtra("com.android.browser.headers")!!.getString("x-amz-sdk-client-id"))

        val redirectUri = Uri.parse("merchant://pay/result?status=ok")
        // Only create runs, so the receiver must forward the redirect and finish from onCreate.
        val receiver = Robolectric.buildActivity(RedirectUriReceiverActivity::class.java, Intent(Intent.ACTION_VIEW, redirectUri)).create().get()
        assertTrue(receiver.isFinishing)
        val forwarded = shadowOf(receiver).nextStartedActivity
        assertEquals(BrowsingActivity::class.java.name, forwarded.component!!.className)

        // Resuming BrowsingActivity with the forwarded intent must end it with RESULT_OK and the
        // redirect Uri as the SUCCESS extra.
        Host.comeBack(controller, forwarded)
        val activity = controller.get()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(redirectUri, shadowOf(activity).resultIntent.getParcelableExtra<Uri>("SUCCESS"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun comingBackWithoutRedirectCancels() {
        val controller = launch()
        // Coming back with no intent counts as the user leaving the browser. The screen shows the
        // canceling text and finishes with a PAYMENT_ERROR.
        Host.comeBack(controller, null)

        val activity = controller.get()
        assertEquals(activity.getString(R.string.canceling_your_amazon_pay_transaction),
            activity.findViewById<TextView>(R.id.loading_text)!!.text.toString())
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        assertEquals("PAYMENT_ERROR", error(activity).getString("ERROR_TYPE"))
        assertEquals("Operation Canceled by User", error(activity).getString("MESSAGE"))
    }

    @Test
    fun stateSurvivesRecreation() {
        val controller = launch()
        // Takes the first browser launch off the queue, so any later launch would show up as a
        // second one.
        shadowOf(controller.get()).nextStartedActivity
        controller.pause().stop()
        // recreate builds a new activity instance. The view model must keep the launched flag and
        // the extras, so that the new instance doesn't open the browser again.
        controller.recreate()

        val viewModel = controller.get().activityViewModel
        assertTrue(viewModel.isBrowserLaunched)
        assertEquals(payUrl, viewModel.payUrl)
        assertEquals("STITCH", viewModel.stitchingId)
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
        assertNull("no second browser launch", shadowOf(controller.get()).nextStartedActivity)
    }

    @Test
    fun customTabOpensWhenACustomTabsBrowserIsInstalled() {
        // An installed package offering the custom-tabs service makes the activity address its
        // browser intent to that package.
        Host.installPackage("com.android.chrome", Host.otherCertificate())
        Host.addService(ComponentName("com.android.chrome", "CustomTabsService"), "android.support.customtabs.action.CustomTabsService")

        val tab = shadowOf(launch().get()).nextStartedActivity
        assertEquals("com.android.chrome", tab.`package`)
        assertEquals(payUrl, tab.dataString)
    }

    @Test
    fun noBrowserFinishesWithBrowsingError() {
        // checkActivities(true) makes startActivity throw when nothing resolves. With no browser
        // installed, the launch fails and the activity finishes with BROWSING_EXPERIENCE_ERROR.
        shadowOf(Host.app()).checkActivities(true)
        val activity = launch().get()

        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        assertEquals("BROWSING_EXPERIENCE_ERROR", error(activity).getString("ERROR_TYPE"))
    }
}
