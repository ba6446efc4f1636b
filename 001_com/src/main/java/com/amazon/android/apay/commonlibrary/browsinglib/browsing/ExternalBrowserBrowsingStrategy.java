/*
 * Opens the pay URL with a plain ACTION_VIEW intent in whichever browser resolves it, tagged with
 * an application id and the shared header bundle. Any failure is reported as a
 * BROWSING_EXPERIENCE_ERROR that wraps the original exception.
 */
package com.amazon.android.apay.commonlibrary.browsinglib.browsing;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.amazon.android.apay.commonlibrary.browsinglib.model.BrowsingRequest;
import com.amazon.android.apay.commonlibrary.commonlib.utils.InstrumentUtil;
import com.amazon.android.apay.commonlibrary.interfaces.model.AmazonPayError;

/**
 * External Browser implementation
 */
public class ExternalBrowserBrowsingStrategy implements BrowsingStrategy
{

    public final Context context;

    public ExternalBrowserBrowsingStrategy(final Context context)
    {
        this.context = context;
    }

    @Override
    public void launch(final BrowsingRequest request) throws AmazonPayError
    {
        InstrumentUtil.addMetricEvent("ExternalBrowserInvoked", "BrowsingManager", request.getStitchingId());
        try
        {
            final Uri urlToLoad = Uri.parse(request.getPayUrl());
            final Intent intent = new Intent(Intent.ACTION_VIEW, urlToLoad);
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the context is not an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The application id is the app's package name plus a fixed suffix; for example,
            // com.example.shop becomes com.example.shop.amazon.apay.
            intent.putExtra("com.android.browser.application_id", context.getPackageName() + ".amazon.apay");
            intent.putExtra("com.android.browser.headers", BrowsingLauncher.buildHeaders(request));
            context.startActivity(intent);
        }
        catch (Exception exception)
        {
            InstrumentUtil.addMetricEvent("ExternalBrowserInvokedError", "BrowsingManager", request.getStitchingId());
            throw new AmazonPayError("BROWSING_EXPERIENCE_ERROR", "Unable to launch url on external browser", exception);
        }
    }
}
