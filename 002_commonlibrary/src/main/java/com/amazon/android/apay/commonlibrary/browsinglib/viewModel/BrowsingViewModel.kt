package com.amazon.android.apay.commonlibrary.browsinglib.viewModel

import androidx.lifecycle.ViewModel

/**
 * Holds the browsing page state as plain fields; values survive configuration changes for as long
 * as the owning ViewModel lives, and nothing here notifies observers.
 */
class BrowsingViewModel : ViewModel() {
    /** Title of the page hosted inside the browsing page. */
    var pageTitle = ""

    /** Url of the page hosted inside the browsing page. */
    var pageUrl = ""

    /** WebView page loading indicator. */
    var isLoading = false

    /** WebView visibility indicator, initially hidden. */
    var isVisible = false

    /** WebView page loading error message. */
    var errorMessage = ""

    /** Accent color of the page. */
    var accentColor: String? = "#FFD852"
}
