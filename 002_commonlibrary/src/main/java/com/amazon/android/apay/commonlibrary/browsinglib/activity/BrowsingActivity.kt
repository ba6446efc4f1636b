package com.amazon.android.apay.commonlibrary.browsinglib.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsClient
import androidx.lifecycle.ViewModelProvider
import com.amazon.android.apay.commonlibrary.R
import com.amazon.android.apay.commonlibrary.browsinglib.browsing.BrowsingLauncher
import com.amazon.android.apay.commonlibrary.browsinglib.browsing.BrowsingRequest
import com.amazon.android.apay.commonlibrary.browsinglib.browsing.CustomTabBrowsingLauncher
import com.amazon.android.apay.commonlibrary.browsinglib.browsing.ExternalBrowserLauncher
import com.amazon.android.apay.commonlibrary.browsinglib.viewModel.BrowsingViewModel
import com.amazon.android.apay.commonlibrary.commonlib.exception.ApayUncaughtExceptionHandler
import com.amazon.android.apay.commonlibrary.commonlib.utils.InstrumentUtil
import com.amazon.android.apay.commonlibrary.interfaces.model.APayException
import org.json.JSONObject
import java.util.UUID

/**
 * Amazon Pay Common Library
 * There is some app switching behavior when you start the Amazon Pay journey:
 *     Partner App -> Browser (Custom Chrome Tab / External Browser) -> Redirect Uri -> Partner App
 * This Browsing Activity is used to coordinate that behavior.
 * The Browsing Activity will launch a custom chrome tab and open the pay url.
 * If the device is incapable of supporting the Custom Chrome Tab, a fall back ExternalBrowser intent is launched
 */

class BrowsingActivity : AppCompatActivity() {

    lateinit var activityViewModel: BrowsingViewModel

    private var uncaughtExceptionHandler: ApayUncaughtExceptionHandler? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A bundle that exists must carry STITCHING_ID. If the key is missing, the !! throws
        // instead of falling through to the next source.
        var stitchingId: String? = savedInstanceState?.let { it.getString("STITCHING_ID")!! }
        if (stitchingId == null) {
            stitchingId = intent.extras?.let { it.getString("STITCHING_ID")!! }
        }
        if (stitchingId == null) {
            // A fresh id is made when neither source has one, so the handler and the metrics
            // always get a non-null value.
            stitchingId = UUID.randomUUID().toString()
        }

        uncaughtExceptionHandler = ApayUncaughtExceptionHandler(this, stitchingId)
        // This replaces the process-wide default handler; onDestroy puts the previous one back.
        Thread.setDefaultUncaughtExceptionHandler(uncaughtExceptionHandler)
        setContentView(R.layout.browsing_activity)

        activityViewModel = ViewModelProvider(this).get(BrowsingViewModel::class.java)

        // Saved state wins over the launching extras, so flags such as IS_BROWSER_LAUNCHED survive
        // recreation and the browser is not launched again.
        if (savedInstanceState != null) {
            restoreState(savedInstanceState)
        } else {
            restoreState(intent.extras)
        }

        InstrumentUtil.addMetricEvent("OnCreateCalled", "BrowsingActivity", activityViewModel.stitchingId)
    }

    /**
     * Called when chrome tab redirects to the specified redirecUri
     */
    override fun onNewIntent(browserIntent: Intent?) {
        super.onNewIntent(browserIntent)
        // onResume follows this call and reads getIntent(), so the redirect data must be stored
        // here first.
        setIntent(browserIntent)
        // Marks a return through the redirect, so a resume without data is not taken as a user
        // cancel.
        activityViewModel.isOnNewIntentCalled = true
        InstrumentUtil.addMetricEvent("OnNewIntentCalled", "BrowsingActivity", activityViewModel.stitchingId)
    }

    /**
     * On every App Switch (browser or app redirect), this method will be called.
     * On First call, we start the Browser.
     * On Subsequent calls, it will be redirect success or user cancellation.
     */
    override fun onResume() {
        super.onResume()
        // If the browser is not yet launched
        if (!activityViewModel.isBrowserLaunched) { // browser not launched
            InstrumentUtil.addMetricEvent("BrowsingInitiated", "BrowsingActivity", activityViewModel.stitchingId)
            val request = BrowsingRequest(activityViewModel.stitchingId, activityViewModel.clientId, activityViewModel.customTabToolbarColor)
            // The launch runs 100 ms later on the main looper. The flag below is set at once, so
            // the next resume is treated as a return from the browser.
            Handler(Looper.getMainLooper()).postDelayed({
                openBrowser(this, request)
            }, 100L)
            activityViewModel.isBrowserLaunched = true
        } else { // browser in flight, user redirected back to app
            val intent = getIntent()
            // If the transaction was successful
            if (intent.data != null) {
                InstrumentUtil.addMetricEvent("BrowserRedirectSuccess", "BrowsingActivity", activityViewModel.stitchingId)
                intent.putExtra("SUCCESS", intent.data)
                setResult(Activity.RESULT_OK, intent)
                finish()
            } else if (!activityViewModel.isOnNewIntentCalled) {
                InstrumentUtil.addMetricEvent("BrowsingCanceled", "BrowsingActivity", activityViewModel.stitchingId)
                runOnUiThread {
                    cancelTransaction(this)
                }
            }
        }
    }

    /**
     * Saves state so it can be restored if this Activity is recreated
     */
    override fun onSaveInstanceState(outState: Bundle) {
        // restoreState reads these back with getString, so they must stay Strings.
        outState.putSerializable("PAY_URL", activityViewModel.payUrl)
        outState.putSerializable("CLIENT_ID", activityViewModel.clientId)
        outState.putSerializable("STITCHING_ID", activityViewModel.stitchingId)
        outState.putBoolean("IS_BROWSER_LAUNCHED", activityViewModel.isBrowserLaunched)
        outState.putBoolean("IS_ON_NEW_INTENT_CALLED", activityViewModel.isOnNewIntentCalled)
        outState.putSerializable("CUSTOM_TAB_TOOLBAR_COLOR", activityViewModel.customTabToolbarColor)
        super.onSaveInstanceState(outState)
    }

    /**
     * Called when this Activity is destroyed
     */
    override fun onDestroy() {
        // The ViewModel can outlive this instance. The flags are cleared here and, on recreation,
        // taken back from the saved bundle.
        activityViewModel.isBrowserLaunched = false
        activityViewModel.isOnNewIntentCalled = false
        InstrumentUtil.addMetricEvent("OnDestroyCalled", "BrowsingActivity", activityViewModel.stitchingId)
        // The handler holds this activity: the one it replaced comes back, unless another was set since
        if (Thread.getDefaultUncaughtExceptionHandler() === uncaughtExceptionHandler) {
            Thread.setDefaultUncaughtExceptionHandler(uncaughtExceptionHandler?.defaultHandler)
        }
        super.onDestroy()
    }

    companion object {
        /**
         * 1) Check if Chrome is installed on the device, if installed open a Custom Chrome Tab and load the given url
         * <p>
         * 2) Chrome is not installed or the Custom Chrome Tab fails to launch, then use any other browser installed on the device
         * <p>
         * 3) If none of the above option applies completely fail the transaction and returns without starting any browser.
         *
         * @param activity
         * @param browsingRequest
         */
        fun openBrowser(activity: BrowsingActivity, browsingRequest: BrowsingRequest) {
            var browsingLauncher: BrowsingLauncher
            val url: String
            try {
                // An APayException while picking a launcher ends the flow with an error result
                // before any browser starts.
                url = activity.activityViewModel.payUrl
                val chromePackage = "com.android.chrome"
                // Find a Browser that supports Custom Chrome Tabs, if not use another Browser
                if (CustomTabsClient.getPackageName(activity, listOf(chromePackage)) != null) {
                    browsingLauncher = CustomTabBrowsingLauncher(activity)
                } else {
                    browsingLauncher = ExternalBrowserLauncher(activity)
                }
            } catch (e: APayException) {
                var resultIntent: Intent = activity.createErrorIntent(e)
                activity.setResult(RESULT_CANCELED, resultIntent)
                activity.finish()
                return
            }

            // Launch Browser flow, if launch customTab fails fallback to external Browser launch
            try {
                browsingLauncher.launch(url, browsingRequest)
            } catch (apayException: APayException) {
                try {
                    // Only a failed Custom Tab gets one retry in an external browser. A failed
                    // external launch is rethrown to the error path below.
                    if (browsingLauncher is CustomTabBrowsingLauncher) {
                        InstrumentUtil.addMetricEvent("ExternalBrowserFallback", "BrowsingExperience", browsingRequest.stitchingId)
                        val externalBrowserFallback = ExternalBrowserLauncher(activity)
                        externalBrowserFallback.launch(url, browsingRequest)
                    } else {
                        throw apayException
                    }
                } catch (e: APayException) {
                    var resultIntent: Intent = activity.createErrorIntent(e)
                    activity.setResult(RESULT_CANCELED, resultIntent)
                    activity.finish()
                    return
                }
            }
            try {
                // An APayException here also finishes with an error result, even though a browser
                // was already started.
                InstrumentUtil.addMetricEvent("OpenUrlSuccess", "BrowsingActivity", activity.activityViewModel.stitchingId)
            } catch (e: APayException) {
                var resultIntent: Intent = activity.createErrorIntent(e)
                activity.setResult(RESULT_CANCELED, resultIntent)
                activity.finish()
                return
            }
        }

        fun cancelTransaction(activity: BrowsingActivity) {
            // The text shows only until finish takes effect. The caller gets PAYMENT_ERROR as a
            // canceled result.
            val loadingTextView: TextView = activity.findViewById(R.id.loading_text)
            loadingTextView.setText(R.string.canceling_your_amazon_pay_transaction)
            val resultIntent: Intent = activity .createErrorIntent(APayException("PAYMENT_ERROR", "Operation Canceled by User"))
            activity.setResult(RESULT_CANCELED, resultIntent)
            activity.finish()
        }
    }

    /**
     * returns intent with error type and error message
     *
     * @param e
     * @return
     */
    fun createErrorIntent(e: APayException): Intent {
        // Type PAYMENT_ERROR with message "Operation Canceled by User" gives ERROR =
        // {"ERROR_TYPE":"PAYMENT_ERROR","MESSAGE":"Operation Canceled by User"}. org.json drops a
        // key whose value is null.
        var errorJson = JSONObject()
        errorJson.put("ERROR_TYPE", e.errorType)
        errorJson.put("MESSAGE", e.errorMessage)
        var resultIntent = Intent()
        resultIntent.putExtra("ERROR", errorJson.toString())
        return resultIntent
    }

    /**
     * Restores state from the saved instance state or from the launching intent's extras
     *
     * @param savedInstanceState
     */
    fun restoreState(savedInstanceState: Bundle?) {
        // A null bundle leaves the ViewModel as it is. Otherwise PAY_URL, CLIENT_ID and
        // STITCHING_ID are required (!! throws), missing flags read as false, and a missing
        // toolbar color reads as null.
        if (savedInstanceState != null) {
            activityViewModel.payUrl = savedInstanceState.getString("PAY_URL")!!
            activityViewModel.clientId = savedInstanceState.getString("CLIENT_ID")!!
            activityViewModel.stitchingId = savedInstanceState.getString("STITCHING_ID")!!
            activityViewModel.isBrowserLaunched = savedInstanceState.getBoolean("IS_BROWSER_LAUNCHED")
            activityViewModel.isOnNewIntentCalled = savedInstanceState.getBoolean("IS_ON_NEW_INTENT_CALLED")
            activityViewModel.customTabToolbarColor = savedInstanceState.getString("CUSTOM_TAB_TOOLBAR_COLOR")
        }
        InstrumentUtil.addMetricEvent("ExtractStateSuccess", "BrowsingActivity", activityViewModel.stitchingId)
    }
}
