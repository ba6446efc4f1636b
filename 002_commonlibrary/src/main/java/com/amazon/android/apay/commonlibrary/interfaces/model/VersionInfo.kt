/*
 * Holds the isMshop flag with optional app and SDK version strings.
 */
package com.amazon.android.apay.commonlibrary.interfaces.model

class VersionInfo (val isMshop: Boolean, val appVersion: String?, val sdkVersion: String?) {

}
