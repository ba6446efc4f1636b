package com.amazon.android.apay.commonlibrary.interfaces.model

/**
 * One app of the payment metadata; Gson writes its three properties.
 */
class AppInfo(val packageName: String, val applicationName: String, val version: String) {
}
