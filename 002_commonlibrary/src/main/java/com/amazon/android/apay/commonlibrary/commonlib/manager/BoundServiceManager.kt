package com.amazon.android.apay.commonlibrary.commonlib.manager

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.pm.Signature
import android.os.Build
import com.amazon.android.apay.commonlibrary.commonlib.service.PrefetchServiceConnection
import com.amazon.android.apay.commonlibrary.commonlib.utils.InstrumentUtil
import com.amazon.android.apay.commonlibrary.commonlib.utils.PackageVerifier
import com.amazon.android.apay.commonlibrary.interfaces.model.APayException

/**
 * This class represents the entry point for establishing a bound connection with the prefetch service.
 *
 */
class BoundServiceManager {

    /**
     * This method is a public entry point for initializing BoundServiceConnection.
     * It validates that the context is either an Activity or
     * the Application Context. If the context is valid, it binds the service
     * on the calling thread. For an invalid context, it throws an APayException.
     * @param context The context of the calling scenario
     * Should be either the Activity or the Application Context.
     */
    fun createBoundServiceConnection(context: Context) {
        // A Kotlin non-null Context can never be null here; the check only guards Java callers.
        if (context == null) {
            throw APayException(
                "Initialisation Error",
                "[App Initialization Error] context can not be null"
            )
        }
        // Binding failures are reported with code "420" and swallowed. Only an invalid context
        // type throws.
        if ((context is Activity) || (context == context.applicationContext)) {
            try {
                InstrumentUtil.addMetricEvent(
                    "boundServiceConnectionInitiated",
                    "BoundService",
                    context
                )
                bindPrefetchService(context)
                InstrumentUtil.addMetricEvent(
                    "boundServiceConnectionCompleted",
                    "BoundService",
                    context
                )
            } catch (exception: Exception) {
                InstrumentUtil.addMetricEvent(
                    "boundServiceConnectionException",
                    "BoundService",
                    context,
                    "420",
                    exception.stackTraceToString()
                )
            }
        } else {
            throw APayException(
                "Initialisation Error",
                "[App Initialization Error]Context object should be either an Activity or the ApplicationContext"
            )
        }
    }

    /**
     * This method is used to bind the mShop prefetch service after verifying its signing certificate.
     * @param context Context of the app.
     */
    fun bindPrefetchService(context: Context) {
        val serviceIntent = Intent("com.amazon.mShop.kuber.service.PREFETCH_SERVICE")
        val packageManager: PackageManager = context.applicationContext.packageManager
        val queryIntentServices = packageManager.queryIntentServices(
            Intent("com.amazon.mShop.kuber.service.PREFETCH_SERVICE"), 0
        )
        var mshopServiceInfo: ResolveInfo? = null;
        queryIntentServices?.let {
            for (service in it) {
                // API 28 and later need GET_SIGNING_CERTIFICATES and signingInfo; earlier versions
                // use the deprecated signatures field.
                val certFlag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    PackageManager.GET_SIGNING_CERTIFICATES
                } else {
                    PackageManager.GET_SIGNATURES
                }
                val packageInfo: PackageInfo =
                    context.packageManager.getPackageInfo(
                        service.serviceInfo.applicationInfo.packageName, certFlag
                    )

                val signatures: Array<Signature> =
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            packageInfo.signingInfo.apkContentsSigners
                        } else {
                            packageInfo.signatures
                        }

                // Only packages with exactly one signer are accepted, so a multi-signer package
                // cannot match on its first certificate alone.
                if (signatures.size == 1) {
                // The certificate is compared against a fixed SHA-256 hex digest; the first
                // matching service wins and the search stops.
                if (PackageVerifier.isSignatureMatching(
                        "2f19adeb284eb36f7f07786152b9a1d14b21653203ad0b04ebbf9c73ab6d7625",
                        signatures[0]
                    )
                ) {
                    mshopServiceInfo = service
                    break
                }}
            }
        }

        // This event is logged whether or not a matching service was found.
        InstrumentUtil.addMetricEvent(
            "mshopServiceInfo",
            "Mshop",
            context
        )
        // Binding happens only when a verified service was found. The explicit component stops the
        // intent from resolving to any other package that declares the same action.
        mshopServiceInfo?.serviceInfo?.let {
            serviceIntent.component = ComponentName(
                it.applicationInfo.packageName,
                it.name
            )
            // BIND_AUTO_CREATE starts the service if it is not running. Nothing here unbinds, so
            // the connection stays open until the context is destroyed.
            context.bindService(serviceIntent, PrefetchServiceConnection(context),
                Context.BIND_AUTO_CREATE or Context.BIND_NOT_FOREGROUND or Context.BIND_IMPORTANT);
        }
    }
}
