package com.amazon.android.apay.commonlibrary.browsinglib.browsing

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Bundle

import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent

import com.amazon.android.apay.commonlibrary.commonlib.utils.InstrumentUtil
import com.amazon.android.apay.commonlibrary.interfaces.model.APayException

/**
 * Launches the browsing instance via CustomTabs
 */
internal class CustomTabBrowsingLauncher(private val context: Context) : BrowsingLauncher {

    /**
     * Opens the url in a custom tab installed in the user chrome browser. Raises exceptions in case
     * we are unable to launch the url
     * @param url url to be launched
     * @param browsingRequest instance of a [BrowsingRequest] containing stitching and client ids
     */
    override fun launch(url: String, browsingRequest: BrowsingRequest) {
        // The metric is logged before the attempt, so failures produce both an invoked and an
        // error event under one stitching id.
        InstrumentUtil.addMetricEvent("CustomTabInvoked",
                "BrowsingExperience", browsingRequest.stitchingId)
        try {
            val customTabsIntent = buildIntent(browsingRequest)
            customTabsIntent.launchUrl(context, Uri.parse(url))
        } catch (error: NoSuchMethodError) {
            InstrumentUtil.addMetricEvent("CustomTabInvokedIncompatible",
                    "BrowsingExperience", browsingRequest.stitchingId)
            throw APayException("BROWSING_EXPERIENCE_ERROR",
                    "The current version of chrome custom tabs being used" +
                            " by your application is not compatible with the sdk. Please use version 25+.")
        } catch (error: Exception) {
            InstrumentUtil.addMetricEvent("CustomTabInvokedError",
                    "BrowsingExperience", browsingRequest.stitchingId)
            throw APayException("BROWSING_EXPERIENCE_ERROR",
                    "Unable to launch url on custom tabs")
        }
    }

    /**
     * Constructs the intent and adds extras to the custom tab intent
     * @param browsingRequest instance of a [BrowsingRequest] containing stitching and client ids
     * @return an instance of CustomTabsIntent after having extras associated to it
     */
    fun buildIntent(browsingRequest: BrowsingRequest): CustomTabsIntent {
        // A null or unparsable color string makes parseColor throw, so the fixed yellow default is
        // used instead.
        val defaultColorSchemeParams = try {
            CustomTabColorSchemeParams.Builder()
                    .setToolbarColor(Color.parseColor(browsingRequest.customTabToolbarColor))
                    .build()
        } catch (e: Exception) {
            CustomTabColorSchemeParams.Builder()
                    .setToolbarColor(Color.parseColor("#FFD852"))
                    .build()
        }
        val customTabIntent = CustomTabsIntent.Builder()
                .setShowTitle(true)
                .setDefaultColorSchemeParams(defaultColorSchemeParams)
                .build()
        // Pinning the package means launchUrl fails when that browser is absent, which surfaces as
        // an APayException.
        customTabIntent.intent.`package` = "com.android.chrome"

        val bundle = Bundle()
        bundle.putString("x-amz-sdk-version", "L.1.0.0")
        bundle.putString("x-amz-sdk-stitching-id", browsingRequest.stitchingId)
        // The request id reuses the stitching id, so both headers always carry the same value.
        bundle.putString("x-amz-sdk-request-id", browsingRequest.stitchingId)
        bundle.putString("x-amz-sdk-client-id", browsingRequest.clientId)

        // The headers bundle rides on the custom tab intent, so the browser can send these values
        // with the first request.
        customTabIntent.intent.putExtra("com.android.browser.headers", bundle)

        return customTabIntent
    }
}
