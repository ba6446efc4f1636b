/*
 * Walks one payment through the library the way a merchant app would, printing each step rather
 * than asserting. It serves a configuration with the app view off, then connects the config client
 * and the bound service from the application. It starts browsing from a merchant activity and
 * feeds the started intent to a BrowsingActivity, idling the main looper so the browser launch
 * runs. A redirect through RedirectUriReceiverActivity is handed back with Host.comeBack, and the
 * screen's result code and SUCCESS Uri are printed. Last, the payment metadata is fetched and
 * decoded from Base64.
 */
package com.amazon.android.apay.commonlibrary

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Base64
import com.amazon.android.apay.commonlibrary.browsinglib.activity.BrowsingActivity
import com.amazon.android.apay.commonlibrary.browsinglib.activity.RedirectUriReceiverActivity
import com.amazon.android.apay.commonlibrary.browsinglib.role.SDKBrowsingRoleImpl
import com.amazon.android.apay.commonlibrary.commonlib.manager.AppConfigManager
import com.amazon.android.apay.commonlibrary.commonlib.manager.BoundServiceManager
import com.amazon.android.apay.commonlibrary.interfaces.model.AmazonPaymentMetadataRequest
import com.amazon.android.apay.commonlibrary.interfaces.model.AmazonPaymentRequest
import com.amazon.android.apay.commonlibrary.interfaces.model.PaymentInstrumentType
import com.amazon.android.apay.commonlibrary.role.SDKPaymentMetadataRoleImpl
import com.google.gson.Gson
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import testsupport.Host

/** A merchant app's side of the library, under Robolectric; prints what the merchant sees. */
@RunWith(RobolectricTestRunner::class)
class MerchantExample {
    @Test
    fun pay() {
        val app = Host.initWorkManager()
        val server = Host.startServer()
        server.setConfiguration("""{"isSuperSDKEnabled":false,"syncInterval":900000}""")

        // The configuration sync comes first, because the synced app-view flag decides which
        // screen startBrowsing opens.
        AppConfigManager().createArcusConnection(app, "MERCHANT_1")
        // The application context is accepted here, unlike a plain ContextWrapper.
        BoundServiceManager().createBoundServiceConnection(app)

        val merchant = Robolectric.buildActivity(Activity::class.java).setup().get()
        SDKBrowsingRoleImpl().startBrowsing(AmazonPaymentRequest(PaymentInstrumentType.WALLET,
            "https://pay.example/checkout?order=42", hashMapOf("MERCHANT_ID" to "MERCHANT_1")), merchant, 1)
        val started = shadowOf(merchant).nextStartedActivityForResult
        println("Started screen: ${started.intent.component?.className}")

        // The intent started for result is replayed into a real BrowsingActivity, as the system
        // would do for startActivityForResult.
        val screen = Robolectric.buildActivity(BrowsingActivity::class.java, started.intent).setup()
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        val browser = shadowOf(screen.get()).nextStartedActivity
        println("Browser opened: ${browser.dataString}")

        val redirect = Robolectric.buildActivity(RedirectUriReceiverActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse("merchant://pay/result?status=SUCCESS"))).create().get()
        // The receiver's forwarded intent is what brings the browsing screen back with the
        // redirect Uri.
        Host.comeBack(screen, shadowOf(redirect).nextStartedActivity)
        val result = shadowOf(screen.get())
        println("Result: code ${result.resultCode}, SUCCESS=${result.resultIntent.getParcelableExtra<Uri>("SUCCESS")}")

        val metadata = SDKPaymentMetadataRoleImpl().fetchPaymentMetadata(AmazonPaymentMetadataRequest(PaymentInstrumentType.WALLET), merchant)
        println("Payment metadata: ${Gson().fromJson(String(Base64.decode(metadata, Base64.DEFAULT)), String::class.java)}")
        Host.stopServer(server)
    }
}
