package com.amazon.android.apay.commonlibrary.browsinglib.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/***
 * Receives the redirect from the browser used for displaying the Pay page
 * and forwards its data to BrowsingActivity.
 */
class RedirectUriReceiverActivity : Activity() {
    /**
     * Brings the existing BrowsingActivity to the top with the redirect data
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val intent = Intent(this, BrowsingActivity::class.java)
        intent.setData(getIntent().getData())
        // CLEAR_TOP with SINGLE_TOP hands the data to the running BrowsingActivity through
        // onNewIntent instead of creating a new instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        finish()
        startActivity(intent)
    }
}
