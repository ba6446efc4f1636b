/*
 * Chooses how to open the payment URL and falls back once if that fails. When a Custom Tabs
 * provider is found for the com.android.chrome package, the Custom Tab strategy is used; otherwise
 * the external browser strategy is used. If the Custom Tab launch throws, the same kind of
 * ACTION_VIEW intent that the external strategy builds is sent here directly. An error from the
 * external strategy itself is rethrown unchanged. buildHeaders supplies the bundle of extra
 * headers that both paths attach.
 */
package com.amazon.android.apay.commonlibrary.browsinglib.browsing;

import static java.util.Collections.singletonList;
import static java.util.Objects.nonNull;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsClient;

import com.amazon.android.apay.commonlibrary.browsinglib.model.BrowsingRequest;
import com.amazon.android.apay.commonlibrary.commonlib.utils.InstrumentUtil;
import com.amazon.android.apay.commonlibrary.interfaces.model.AmazonPayError;

/**
 * Based on the chrome packages available, select Custom Tab or External Browser Strategy
 */
public class BrowsingLauncher
{
    public static void openUrl(BrowsingRequest request, Context context) throws AmazonPayError
    {
        // getPackageName returns null when none of the listed packages supports Custom Tabs, so
        // nonNull gives the availability flag.
        final boolean isChromeAvailable = nonNull(CustomTabsClient.getPackageName(context, singletonList("com.android.chrome")));
        final BrowsingStrategy strategy;
        if (isChromeAvailable)
        {
            strategy = new CustomTabBrowsingStrategy(context);
        }
        else
        {
            strategy = new ExternalBrowserBrowsingStrategy(context);
        }
        try
        {
            strategy.launch(request);
        }
        catch (AmazonPayError e)
        {
          // Only the Custom Tab path gets a second attempt. The fallback intent is built here
          // rather than through ExternalBrowserBrowsingStrategy, so any change to that intent has
          // to be made in both places.
          if (strategy instanceof CustomTabBrowsingStrategy)
          {
              InstrumentUtil.addMetricEvent("ExternalBrowserFallback", "BrowsingExperience", request.getStitchingId());
              // In case Custom Tab Launch Failed, fall back to the external browser
              // We should only fall back if the strategy was Custom Tab Browsing Strategy
              InstrumentUtil.addMetricEvent("ExternalBrowserInvoked", "BrowsingManager", request.getStitchingId());
              try
              {
                  final Uri urlToLoad = Uri.parse(request.getPayUrl());
                  final Intent browserIntent = new Intent(Intent.ACTION_VIEW, urlToLoad);
                  browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                  browserIntent.putExtra("com.android.browser.application_id", context.getPackageName() + ".amazon.apay");
                  browserIntent.putExtra("com.android.browser.headers", buildHeaders(request));
                  context.startActivity(browserIntent);
              }
              catch (Exception exception)
              {
                  InstrumentUtil.addMetricEvent("ExternalBrowserInvokedError", "BrowsingManager", request.getStitchingId());
                  // The new error wraps the fallback's exception as its cause.
                  throw new AmazonPayError("BROWSING_EXPERIENCE_ERROR", "Unable to launch url on external browser", exception);
              }
          }
          else
          {
              throw e;
          }
        }
    }

    public static Bundle buildHeaders(BrowsingRequest request)
    {
        final Bundle headers = new Bundle();
        // Required Headers
        headers.putString("x-amz-sdk-version", "L.2.0.0");
        // The stitching id is sent as both the stitching id header and the request id header, and
        // the client id header carries the merchant id.
        headers.putString("x-amz-sdk-stitching-id", request.getStitchingId());
        headers.putString("x-amz-sdk-request-id", request.getStitchingId());
        headers.putString("x-amz-sdk-client-id", request.getMerchantId());
        return headers;
    }
}
