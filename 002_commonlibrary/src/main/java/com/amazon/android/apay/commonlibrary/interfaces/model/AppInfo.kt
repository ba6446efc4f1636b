package com.amazon.android.apay.commonlibrary.interfaces.model

/**
 * The parameters are not declared as val, so nothing is stored on the instance.
 */
class AppInfo(packageName: String, applicationName: String, version: String) {
}
