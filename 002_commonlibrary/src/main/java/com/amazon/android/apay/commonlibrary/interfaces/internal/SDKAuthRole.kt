/*
 * Authorization contract in which startAuth takes a client ID, an Activity and a code challenge
 * and returns an AmazonAuthorizationResponse directly, while signOut reports its outcome through
 * an AmazonPayCallback.
 */
package com.amazon.android.apay.commonlibrary.interfaces.internal

import android.app.Activity
import com.amazon.android.apay.commonlibrary.interfaces.model.AmazonAuthorizationResponse
import com.amazon.android.apay.commonlibrary.interfaces.model.AmazonPayCallback

interface SDKAuthRole {
    fun startAuth(clientId: String, activity: Activity, codeChallenge: String): AmazonAuthorizationResponse
    fun signOut(clientId: String, callback: AmazonPayCallback)
}
