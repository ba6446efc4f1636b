/*
 * Describes an app by package name, application name and version; SerializedName fixes the JSON
 * field names.
 */
package com.amazon.android.apay.commonlibrary.interfaces.model

import com.google.gson.annotations.SerializedName

internal data class AppDetails(@SerializedName("packageName")val packageName: String,
                               @SerializedName("applicationName")val applicationName: String,
                               @SerializedName("version")val version: String)
