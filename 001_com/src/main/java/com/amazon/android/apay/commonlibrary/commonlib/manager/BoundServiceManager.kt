/*
 * Finds services that answer the prefetch service action, picks the first one whose package passes
 * SignatureUtil.isSignedByMshop, and binds to it with a BoundServiceHolder as the connection.
 * createBoundServiceConnection checks the context first and throws AmazonPayError for unsupported
 * contexts. Exceptions raised while binding are recorded as a metric instead of being rethrown. A
 * match sets the shared flag isMshopInstalled, which this class never resets, so once set it stays
 * true for the process.
 */
package com.amazon.android.apay.commonlibrary.commonlib.manager

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Build
import com.amazon.android.apay.commonlibrary.commonlib.service.BoundServiceHolder
import com.amazon.android.apay.commonlibrary.commonlib.utils.InstrumentUtil
import com.amazon.android.apay.commonlibrary.commonlib.utils.SignatureUtil
import com.amazon.android.apay.commonlibrary.interfaces.model.AmazonPayError

/**
 * Handles the binding to the installed mShop prefetch service.
 */
class BoundServiceManager {
    companion object {
        @JvmStatic
        var isMshopInstalled = false
    }

    //Initiates the attempt to bind with PrefetchService provided mshop/kuber is the one available.
    fun createBoundServiceConnection(context: Context) {
        if (context != null) {
            // An application context equals its own applicationContext, so a Service or a wrapping
            // context fails both tests and reaches the throw below.
            if (context is Activity || context == context.applicationContext) {
                try {
                    bindPrefetchService(context)
                } catch (ex: Exception) {
                    // The exception is reported with code "420" and its stack trace and then
                    // swallowed.
                    InstrumentUtil.addMetricEvent("boundServiceConnectionException", "BoundService", context,
                        "420", ex.stackTraceToString())
                }
            } else {
                throw AmazonPayError("Initialisation Error",
                    "[App Initialization Error]Context object should be either an Activity or the ApplicationContext"
                )
            }
        } else {
            throw AmazonPayError("Initialisation Error",
                "[App Initialization Error] context can not be null"
            )
        }
    }


    //Binds to the prefetch service of the first installed package signed by mShop.
    private fun bindPrefetchService(context: Context) {
        val intent = Intent("com.amazon.mShop.kuber.service.PREFETCH_SERVICE")
        intent.putExtra("PREFETCH_SERVICE_USECASE", "WALLET")
        var foundPackage: ResolveInfo? = null
        val pkgAppsList: List<ResolveInfo> = context.applicationContext.packageManager
            .queryIntentServices(Intent("com.amazon.mShop.kuber.service.PREFETCH_SERVICE"), 0)
        for (resolveInfo in pkgAppsList) {
            // Signing certificates are requested on API 28 and later and legacy signatures below
            // that, so the signature check gets package info with the field that fits the
            // platform.
            val verifyingPackInfo: PackageInfo = context.packageManager.getPackageInfo(
                resolveInfo.serviceInfo.applicationInfo.packageName,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES
            )
            if (SignatureUtil.isSignedByMshop(verifyingPackInfo)) {
                foundPackage = resolveInfo
                break
            }
        }

        val serviceInfo: ServiceInfo? = foundPackage?.serviceInfo
        if (serviceInfo != null) {
            isMshopInstalled = true
            // An explicit component limits the bind to the verified package instead of any app
            // that handles the action.
            intent.component = ComponentName(serviceInfo.applicationInfo.packageName,
                serviceInfo.name)
            // Before API 34 the flags include BIND_IMPORTANT; from API 34
            // BIND_ALLOW_ACTIVITY_STARTS is used instead, which lets the bound service start
            // activities.
            val bindFlags = Context.BIND_AUTO_CREATE or Context.BIND_NOT_FOREGROUND or Context.BIND_IMPORTANT
            val bindFlagsWithActivityStarts = Context.BIND_AUTO_CREATE or Context.BIND_NOT_FOREGROUND or Context.BIND_ALLOW_ACTIVITY_STARTS
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // Each bind creates a new BoundServiceHolder as its ServiceConnection.
                context.bindService(intent,
                    BoundServiceHolder(context), bindFlagsWithActivityStarts)
            } else {
                context.bindService(intent,
                    BoundServiceHolder(context), bindFlags)
            }
        }
    }

}
