package com.amazon.android.apay.commonlibrary.browsinglib.browsing;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;

import androidx.browser.customtabs.CustomTabsClient;

import com.amazon.android.apay.commonlibrary.commonlib.utils.InstrumentUtil;
import com.amazon.android.apay.commonlibrary.interfaces.model.APayException;

import java.util.Collections;

/**
 * Creates a {@link BrowsingStrategy} object depending on the availability of Custom Tabs flow
 * Calls open method to launch web ui
 */
public class BrowsingExperienceManager {

    /**
     * Creates a {@link BrowsingStrategy} object depending on the availability of Custom Tabs flow
     * Calls open method to launch web ui
     *
     * @param url            web url string to be launched
     * @param browsingRequest {@link BrowsingRequest} info used to add headers for external browser
     *                       webui and custom tabs additional headers
     * @param context        user application context
     * @throws APayException Exception for any error thrown from methods called here
     */
    public static void openUrl(String url,
                        BrowsingRequest browsingRequest,
                        Context context) throws APayException {
        Boolean isCustomTabsAvailable =
                CustomTabsClient.getPackageName(context,
                        Collections.singletonList("com.android.chrome"))
                        != null;

        // Only Chrome is checked for Custom Tabs support; when it is absent, DefaultBrowsing is
        // used from the start and its failures are not retried below.
        final BrowsingStrategy browsingStrategy = isCustomTabsAvailable ?
                new CustomTabsBrowsing(context) :
                new DefaultBrowsing(context);
        try {
            //First open webUI in the chosen flow; if Custom Tabs fails, fall back to an external browser
            browsingStrategy.open(url, browsingRequest);
        } catch (APayException apayException) {
            // Only a Custom Tabs failure gets an external-browser retry; a DefaultBrowsing failure
            // is rethrown unchanged.
            if (browsingStrategy instanceof CustomTabsBrowsing) {
                InstrumentUtil.addMetricEvent(
                        "ExternalBrowserFallback",
                        "BrowsingExperience",
                        browsingRequest.requestId);
                InstrumentUtil.addMetricEvent(
                        "ExternalBrowserInvoked",
                        "BrowsingManager",
                        browsingRequest.requestId);
                try {
                    final Uri webpage = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                    // Needed because the context may not be an Activity; starting an activity from
                    // a non-Activity context without this flag throws.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Tags the browser session with an id derived from the host app's package, so
                    // the browser can reuse the same tab for repeat launches from this app.
                    intent.putExtra(Browser.EXTRA_APPLICATION_ID,
                            context.getPackageName() + ".amazon.apay");
                    // The same headers that the Custom Tabs flow would send are passed here, so
                    // the server sees a consistent request from either flow.
                    intent.putExtra(Browser.EXTRA_HEADERS,
                            buildHeaders(browsingRequest));
                    context.startActivity(intent);
                } catch (Exception exception) {
                    // Any failure in the fallback, including a missing browser app, is reported as
                    // a single APayException that wraps the cause.
                    InstrumentUtil.addMetricEvent(
                            "ExternalBrowserInvokedError",
                            "BrowsingManager",
                            browsingRequest.requestId);
                    throw new APayException(
                            "BROWSING_EXPERIENCE_ERROR",
                            "Unable to launch url on external browser",
                            exception);
                }
            } else {
                throw apayException;
            }
        }
    }

    public static Bundle buildHeaders(BrowsingRequest browsingRequest) {
        final Bundle bundle = new Bundle();
        bundle.putString("x-amz-sdk-version", "L.1.0.0");
        // Stitching id and request id both carry requestId, so every metric and header for one
        // launch shares a single key.
        bundle.putString("x-amz-sdk-stitching-id", browsingRequest.requestId);
        bundle.putString("x-amz-sdk-request-id", browsingRequest.requestId);
        bundle.putString("x-amz-sdk-client-id", browsingRequest.clientId);
        return bundle;
    }
}
