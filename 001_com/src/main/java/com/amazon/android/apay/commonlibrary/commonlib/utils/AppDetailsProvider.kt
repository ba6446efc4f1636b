/*
 * Lists the apps whose activities match a given intent, each with its package name, display label
 * and version name.
 */
package com.amazon.android.apay.commonlibrary.commonlib.utils

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import com.amazon.android.apay.commonlibrary.interfaces.model.AppDetails

internal object AppDetailsProvider {

    fun queryAppDetails(context: Context, intent: Intent): List<AppDetails> {
        val linkedApps = context.packageManager.queryIntentActivities(
            intent, PackageManager.MATCH_DEFAULT_ONLY
        )

        // There is one entry per resolved activity, so a package with two matching activities
        // appears twice. A null versionName becomes the text "null", and getPackageInfo throws if
        // the package is gone by the time it is looked up.
        return linkedApps.map { appPackage ->
            val packageName = appPackage.activityInfo.packageName
            val packageInfo = context.packageManager.getPackageInfo(packageName, 0)
            val applicationInfo = appPackage.activityInfo.applicationInfo
            val appName = context.packageManager.getApplicationLabel(applicationInfo).toString()
            val appVersion = packageInfo.versionName.toString()

            AppDetails(packageName, appName, appVersion)
        }
    }
}
