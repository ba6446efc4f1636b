/*
 * Builds or reuses the remote configuration manager for one fixed app configuration id, and tags
 * it with device and mShop attributes when it is first created. getConfigManager first asks for an
 * existing instance and returns it unchanged. Only when there is none does it resolve the merchant
 * id, save it to the "lpaconfig" preferences, load the bundled default JSON through
 * loadDefaultConfig and create the manager. getMerchantId reads the saved id back, so a later call
 * with a null merchantId reuses the last one written.
 */
package com.amazon.android.apay.commonlibrary.commonlib.utils

import android.content.Context
import android.os.Build
import com.amazon.android.apay.commonlibrary.interfaces.model.AppConfigurationSpec
import com.amazon.android.apay.commonlibrary.interfaces.model.DeviceInfo
import com.amazonaws.mobileconnectors.remoteconfiguration.RemoteConfigurationManager
import org.json.JSONObject
import java.util.Scanner

internal object ArcusConfigLoader {

    fun getConfigManager(context: Context, merchantId: String?): RemoteConfigurationManager {

        val configManager =
            RemoteConfigurationManager.getInstance("arn:aws:remote-config:us-west-2:000000000000:appConfig:YOUR_APP_CONFIG_ID")
        // A non-null instance is returned as is, so the attributes and the saved merchant id are
        // set only on the call that creates the manager; a different merchantId passed later has
        // no effect.
        if (configManager != null) {
            return configManager
        }

        // An explicit merchantId wins; otherwise the saved one is used, or "ALL" if nothing has
        // been saved.
        val mId = merchantId ?: getMerchantId(context)
        val mShopVersion = SignatureUtil.getMshopVersion(context)
        val deviceInfo = DeviceInfo(mShopVersion.isMshop,
                                    mId,
                                    "Android",
                                    Build.VERSION.RELEASE,
                                    Build.VERSION.SDK_INT,
                                    mShopVersion.majorVersion,
                                    mShopVersion.releaseNumber,
                                    mShopVersion.patchNumber,
                                    mShopVersion.flavorNumber,
                                    "L.2.0.0")

        val appConfigSpec = AppConfigurationSpec("arn:aws:remote-config:us-west-2:000000000000:appConfig:YOUR_APP_CONFIG_ID",
                                                 "defaultArcusConfig.json",
                                                 "UTF-8")

        // Written with apply, which commits asynchronously; when merchantId was null this writes
        // back the value just read.
        context.getSharedPreferences("lpaconfig", Context.MODE_PRIVATE)
            .edit()
            .putString("merchant_id", deviceInfo.merchantId)
            .apply()

        // createOrGet receives the parsed default JSON, so a missing or malformed asset fails here
        // before any attribute is added.
        val newConfigManager = RemoteConfigurationManager
            .forAppId(context, appConfigSpec.appConfigurationId)
            .withDefaultConfiguration(loadDefaultConfig(context, appConfigSpec))
            .createOrGet()
        // Each attribute pairs a fixed key with one DeviceInfo field, and the mShop fields come
        // from SignatureUtil.getMshopVersion.
        newConfigManager.openAttributes().addAttribute("is_mshop",
                                                     deviceInfo.isMshopAvailable)
        newConfigManager.openAttributes().addAttribute("merchant_id",
                                                     deviceInfo.merchantId)
        newConfigManager.openAttributes().addAttribute("os",
                                                     deviceInfo.os)
        newConfigManager.openAttributes().addAttribute("os_release_version",
                                                     deviceInfo.osReleaseVersion)
        newConfigManager.openAttributes().addAttribute("os_sdk_version",
                                                     deviceInfo.osSdkVersion)
        newConfigManager.openAttributes().addAttribute("mshop_major_version",
                                                     deviceInfo.mshopMajorVersion)
        newConfigManager.openAttributes().addAttribute("mshop_release_version",
                                                     deviceInfo.mshopReleaseNumber)
        newConfigManager.openAttributes().addAttribute("mshop_patch_version",
                                                     deviceInfo.mshopPatchNumber)
        newConfigManager.openAttributes().addAttribute("mshop_flavor_version",
                                                     deviceInfo.mshopFlavorNumber)
        newConfigManager.openAttributes().addAttribute("super_sdk_version",
                                                     deviceInfo.superSDKVersion)
        return newConfigManager
    }

    fun loadDefaultConfig(context: Context,
                          appConfigSpec: AppConfigurationSpec): JSONObject {
        val inputStream = context.applicationContext.assets.open(
            appConfigSpec.defaultConfigurationFileName
        )
        // The "\\A" delimiter matches only the start of input, so next() returns the whole stream
        // as one token; an empty asset yields "", which JSONObject rejects with a JSONException,
        // and use closes the Scanner along with the asset stream.
        val dataString = Scanner(inputStream, appConfigSpec.encoding).useDelimiter("\\A").use {
            if (it.hasNext()) it.next() else ""
        }
        return JSONObject(dataString)
    }

    fun getMerchantId(context: Context): String {
        // The non-null default "ALL" keeps the !! from firing when nothing has been saved yet.
        return context.getSharedPreferences("lpaconfig", Context.MODE_PRIVATE)
            .getString("merchant_id", "ALL")!!
    }
}
