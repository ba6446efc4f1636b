/*
 * Client data that bundles a client ID and an Android Context with an optional app name, version
 * and metadata.
 */
package com.amazon.android.apay.commonlibrary.interfaces.model

import android.content.Context

class ClientSdkData(
    val clientId: String,
    val context: Context,
    val appName: String?,
    val appVersion: String?,
    val appMetadata: String?
) {

}
