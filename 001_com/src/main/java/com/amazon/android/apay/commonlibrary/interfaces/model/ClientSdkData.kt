package com.amazon.android.apay.commonlibrary.interfaces.model

import android.content.Context

/**
 * Identifies the library whose events are logged; the client token selects the publishing key.
 */
class ClientSdkData(
    val clientToken: String,
    val context: Context,
    val libraryName: String?,
    val libraryVersion: String?,
    val metadataJson: String?
)
