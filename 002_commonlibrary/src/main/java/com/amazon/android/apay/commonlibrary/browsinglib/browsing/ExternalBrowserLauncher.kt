package com.amazon.android.apay.commonlibrary.browsinglib.browsing

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import com.amazon.android.apay.commonlibrary.commonlib.utils.InstrumentUtil
import com.amazon.android.apay.commonlibrary.interfaces.model.APayException

internal class ExternalBrowserLauncher (private val context: Context) : BrowsingLauncher {

    /**
     * Opens a browser instance. Try and Catch is to ensure we raise an exception in case we are unable
     * to launch the url
     * @param url url to be launched
     * @param browsingRequest instance of a [BrowsingRequest] containing stitching and client ids
     * @throws APayException in case the url is unable to be launched
     */
    override fun launch(url: String, browsingRequest: BrowsingRequest) {
        InstrumentUtil.addMetricEvent("ExternalBrowserInvoked",
                "BrowsingManager", browsingRequest.stitchingId)
        try {
            val intent = createViewIntent(url, browsingRequest)
            // With no app able to handle the view intent this throws, and the failure is wrapped
            // with its cause kept.
            context.startActivity(intent)
        } catch (e: Exception) {
            InstrumentUtil.addMetricEvent("ExternalBrowserInvokedError",
                    "BrowsingManager", browsingRequest.stitchingId)
            throw APayException("BROWSING_EXPERIENCE_ERROR",
                    "Unable to launch url on external browser", e)
        }
    }

    /**
     * Constructs an intent to be added to an external browser activity
     * @param url url to be launched
     * @param browsingRequest instance of a [BrowsingRequest] containing stitching and client ids
     */
    fun createViewIntent(url:String, browsingRequest: BrowsingRequest): Intent {
        val uri = Uri.parse(url)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        // Needed because the context may not be an Activity; without it startActivity throws
        // outside an activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // This application id stays the same across calls, so a browser that honours it can reuse
        // the same tab rather than open a new one.
        intent.putExtra("com.android.browser.application_id", context.packageName + ".amazon.apay")

        val bundle = Bundle()
        bundle.putString("x-amz-sdk-version", "L.1.0.0")
        bundle.putString("x-amz-sdk-stitching-id", browsingRequest.stitchingId)
        bundle.putString("x-amz-sdk-request-id", browsingRequest.stitchingId)
        bundle.putString("x-amz-sdk-client-id", browsingRequest.clientId)

        // Same header set as the custom tab path, so both browsers report identical SDK values.
        intent.putExtra("com.android.browser.headers", bundle)
        return intent
    }
}
