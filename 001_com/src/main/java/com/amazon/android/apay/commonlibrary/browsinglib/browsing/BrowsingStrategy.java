/*
 * Describes one way of opening a request's pay URL; launch reports failure as an AmazonPayError,
 * which BrowsingLauncher uses to decide whether to fall back.
 */
package com.amazon.android.apay.commonlibrary.browsinglib.browsing;

import com.amazon.android.apay.commonlibrary.browsinglib.model.BrowsingRequest;
import com.amazon.android.apay.commonlibrary.interfaces.model.AmazonPayError;

/**
 * Interface for a Browsing strategy implementation
 */
public interface BrowsingStrategy
{
    void launch(BrowsingRequest request) throws AmazonPayError;
}
