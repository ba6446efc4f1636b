package com.amazon.android.apay.commonlibrary.browsinglib.viewModel

import androidx.lifecycle.ViewModel

/**
 * Holds the browsing page state as plain fields; values survive configuration changes for as long
 * as the owning ViewModel lives, and nothing here notifies observers.
 */
class BrowsingViewModel : ViewModel() {
    /** Pay url opened in the browser. */
    var payUrl = ""

    /** Client id sent in the browser request headers. */
    var clientId = ""

    /** Whether the browser has been launched. */
    var isBrowserLaunched = false

    /** Whether the redirect brought this page back through onNewIntent. */
    var isOnNewIntentCalled = false

    /** Stitching id of the browsing session. */
    var stitchingId = ""

    /** Custom tab toolbar color. */
    var customTabToolbarColor: String? = "#FFD852"
}
