/*
 * Contract for opening a url in a browser for one BrowsingRequest.
 */
package com.amazon.android.apay.commonlibrary.browsinglib.browsing

import com.amazon.android.apay.commonlibrary.interfaces.model.APayException

interface BrowsingLauncher {

    /**
     * Launch failures surface as APayException.
     */
    @Throws(APayException::class)
    fun launch(url: String, browsingRequest: BrowsingRequest)
}
