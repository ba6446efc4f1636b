/*
 * Lists every app whose activities resolve the given intent, with its package name, label and
 * version name. The entries are added one per resolved activity, so a package with two matching
 * activities appears twice.
 */
package com.amazon.android.apay.commonlibrary.commonlib.utils

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import com.amazon.android.apay.commonlibrary.interfaces.model.AppInfo

internal object AppDetailsFetcher {

    fun getAppDetails(context: Context, intent: Intent): List<AppInfo> {
        val list: MutableList<ResolveInfo> =
            context.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
        val appDetailsList = mutableListOf<AppInfo>()

        for (resolveInfo in list) {
            val packageName = resolveInfo.activityInfo.packageName;
            // getPackageInfo throws if the package is gone by the time of this lookup; the
            // exception is not caught here and passes to the caller.
            val packageInfo = context.packageManager.getPackageInfo(packageName, 0)
            val ai: ApplicationInfo = resolveInfo.activityInfo.applicationInfo
            val appInfo = AppInfo(
                packageName = packageName,
                applicationName = context.packageManager.getApplicationLabel(ai).toString(),
                version = packageInfo.versionName.toString()
            )
            appDetailsList.add(appInfo)
        }
        if (appDetailsList.isEmpty()) {
            InstrumentUtil.addMetricEvent("appDetailsFetchedEmpty", "Device", context)
        }
        // Recorded on every call, also right after the empty-list event.
        InstrumentUtil.addMetricEvent("appDetailsFetchedOverall", "Device", context)
        return appDetailsList
    }
}
