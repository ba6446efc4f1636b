package com.amazon.android.apay.commonlibrary.commonlib.utils

import android.content.Context
import android.os.Build
import com.amazon.android.apay.commonlibrary.interfaces.model.AppConfiguration
import com.amazonaws.mobileconnectors.remoteconfiguration.RemoteConfigurationManager
import org.json.JSONObject

/**
 * Creates the remote configuration client once, with the bundled default configuration and the
 * device and merchant attributes that configuration is targeted on.
 */
class ArcusClientProvider private constructor() {

    /**
     * One provider per process; the client itself is kept by RemoteConfigurationManager.
     */
    companion object {
        @JvmStatic
        val instance = ArcusClientProvider()

        private const val APP_CONFIG_ID = "arn:aws:remote-config:us-west-2:000000000000:appConfig:YOUR_APP_CONFIG_ID"
    }

    /**
     * An existing client is returned as it is; a new one saves the merchant id for
     * resolveMerchantId.
     */
    fun createConfigClient(context: Context, merchantId: String): RemoteConfigurationManager {
        // With a client already present, neither the merchant id nor the attributes change, even
        // for a different merchantId.
        RemoteConfigurationManager.getInstance(APP_CONFIG_ID)?.let { return it }

        val appConfiguration = AppConfiguration(APP_CONFIG_ID, "defaultArcusConfig.json", "UTF-8")
        val mshopInfo = PackageVerifier.getMshopInfo(context)
        // Saved before the defaults are read, so resolveMerchantId returns this id even if
        // building the client throws.
        context.getSharedPreferences("lpaconfig", Context.MODE_PRIVATE).edit()
            .putString("merchant_id", merchantId).apply()

        // The bundled file is the configuration the client starts from, read with the configured
        // encoding.
        val defaultConfiguration = context.applicationContext.assets.open(appConfiguration.defaultConfigurationFileName)
            .use { String(it.readBytes(), charset(appConfiguration.encoding)) }
        val client = RemoteConfigurationManager.forAppId(context, appConfiguration.appConfigurationId)
            .withDefaultConfiguration(JSONObject(defaultConfiguration))
            .createOrGet()
        // Targeting attributes are set once per new client, after it is created.
        client.openAttributes().addAttribute("is_mshop", mshopInfo.isMshop)
        client.openAttributes().addAttribute("merchant_id", merchantId)
        client.openAttributes().addAttribute("os", "Android")
        client.openAttributes().addAttribute("os_release_version", Build.VERSION.RELEASE)
        client.openAttributes().addAttribute("os_sdk_version", Build.VERSION.SDK_INT)
        client.openAttributes().addAttribute("mshop_version", mshopInfo.appVersion)
        client.openAttributes().addAttribute("super_sdk_version", mshopInfo.sdkVersion)
        return client
    }

    /** The merchant id saved by createConfigClient, "ALL" when none was saved. */
    fun resolveMerchantId(context: Context): String {
        // The !! holds because the default is non-null and only a non-null id is saved under this
        // key.
        return context.getSharedPreferences("lpaconfig", Context.MODE_PRIVATE)
            .getString("merchant_id", "ALL")!!
    }
}
