/*
 * Opens the pay URL in a Custom Tab pinned to the com.android.chrome package, using the request's
 * toolbar color and the shared header bundle. buildCustomTabsIntent prepares the intent and launch
 * sends it. launch turns every failure into a BROWSING_EXPERIENCE_ERROR, which BrowsingLauncher
 * answers by falling back to an external browser.
 */
package com.amazon.android.apay.commonlibrary.browsinglib.browsing;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;

import com.amazon.android.apay.commonlibrary.browsinglib.model.BrowsingRequest;
import com.amazon.android.apay.commonlibrary.commonlib.utils.InstrumentUtil;
import com.amazon.android.apay.commonlibrary.interfaces.model.AmazonPayError;

/**
 * Custom tabs implementation
 */
public class CustomTabBrowsingStrategy implements BrowsingStrategy
{
    public final Context context;

    public CustomTabBrowsingStrategy(final Context context)
    {
        this.context = context;
    }

    @Override
    public void launch(final BrowsingRequest request) throws AmazonPayError
    {
        // The metric is recorded before the attempt, so it also counts launches that fail.
        InstrumentUtil.addMetricEvent("CustomTabInvoked", "BrowsingExperience", request.getStitchingId());
        try
        {
            final CustomTabsIntent customTabsIntent = buildCustomTabsIntent(request);
            final Uri urlToLoad = Uri.parse(request.getPayUrl());
            customTabsIntent.launchUrl(context, urlToLoad);
        }
        catch (NoSuchMethodError error)
        {
            InstrumentUtil.addMetricEvent("CustomTabInvokedIncompatible", "BrowsingExperience", request.getStitchingId());
            throw new AmazonPayError("BROWSING_EXPERIENCE_ERROR", "The current version of chrome custom tabs being used by your application is not compatible with the sdk. Please use version 25+.");
        }
        catch (Exception e)
        {
            InstrumentUtil.addMetricEvent("CustomTabInvokedError", "BrowsingExperience", request.getStitchingId());
            throw new AmazonPayError("BROWSING_EXPERIENCE_ERROR", "Unable to launch url on custom tabs");
        }
    }

    /**
     * Build custom tabs with a set configuration
     * @param request Browsing request
     *
     * @return custom tab instance based on specific configuration
     */
    public final CustomTabsIntent buildCustomTabsIntent(BrowsingRequest request)
    {
        CustomTabColorSchemeParams params;
        try
        {
            // Color.parseColor throws for null or for a value such as "#12AB", and in that case
            // the toolbar falls back to white; a value such as "#1A1A1A" is used as given.
            params = new CustomTabColorSchemeParams.Builder().setToolbarColor(Color.parseColor(request.getCustomTabToolbarColor())).build();
        }
        catch (Exception exception)
        {
            params = new CustomTabColorSchemeParams.Builder().setToolbarColor(Color.parseColor("#FFFFFF")).build();
        }
        final CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder().setShowTitle(true).setDefaultColorSchemeParams(params);
        final CustomTabsIntent customTabsIntent = builder.build();
        // Pinning the package keeps other Custom Tabs providers from handling the intent; if that
        // package is absent, launchUrl throws and launch reports an error.
        customTabsIntent.intent.setPackage("com.android.chrome");
        customTabsIntent.intent.putExtra("com.android.browser.headers", BrowsingLauncher.buildHeaders(request));
        return customTabsIntent;
    }
}
