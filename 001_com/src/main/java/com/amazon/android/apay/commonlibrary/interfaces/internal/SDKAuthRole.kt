/*
 * Declares how the authorization flow is started, either launched directly from an activity with a
 * request code or returned as an intent for the caller to launch.
 */
package com.amazon.android.apay.commonlibrary.interfaces.internal

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.amazon.android.apay.commonlibrary.interfaces.model.AmazonPayAuthorizationRequest

interface SDKAuthRole {

    fun startAuth(
        authScopes: List<String>?,
        clientId: String,
        codeChallenge: String,
        activity: Activity,
        requestCode: Int
    )

    /**
     * Method to return authorization intent
     * @return Intent
     */
    fun getAuthorizationIntent(
        amazonPayAuthorizationRequest: AmazonPayAuthorizationRequest,
        context: Context
    ): Intent
}
