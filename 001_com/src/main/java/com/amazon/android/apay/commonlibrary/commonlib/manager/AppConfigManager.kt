package com.amazon.android.apay.commonlibrary.commonlib.manager

import android.content.Context
import com.amazon.android.apay.commonlibrary.commonlib.arcus.ArcusSyncCallback
import com.amazon.android.apay.commonlibrary.commonlib.utils.ArcusConfigLoader
import com.amazon.android.apay.commonlibrary.interfaces.model.AppConfigurationSpec
import org.json.JSONObject
import java.util.concurrent.Executors

class AppConfigManager {

    /**
     * @param  context - Request context required to initialise Arcus Instance.
     * @param  merchantId - merchant id for the app.
     */

    private fun establishArcusConnection(appConfigManager: AppConfigManager,
                                         context: Context,
                                         merchantId: String) {
          // Runs on the executor thread, so any exception here is swallowed rather than reaching
          // the caller.
          try {
              val configurationManager =
                  ArcusConfigLoader.getConfigManager(context, merchantId)
              configurationManager.sync(ArcusSyncCallback(context))
          } catch (ex: Exception) {
              //Sync failures are ignored.
          }
      }

    /**
     * @param  context - Request context required to initialise Arcus Instance.
     * @param  merchantId - merchant id for the app.
     */

    fun createArcusConnection(
        context: Context,
        merchantId: String
    ) {
       // A new single-thread executor is created on every call and shut down once the sync it was
       // given is done; the sync runs off the calling thread.
       val singleThreadExecutor = Executors.newSingleThreadExecutor()
       singleThreadExecutor.submit {
           establishArcusConnection(this, context, merchantId)
       }
       singleThreadExecutor.shutdown()
    }

    /**
     * @param  context - Request context required to initialise Arcus Instance.
     * @param  merchantId - merchant id for the app.
     *
     * @return the configuration JSON from the last saved sync, or the bundled default
     * configuration if none is available.
     */

    fun getConfigData(context: Context, merchantId: String?): JSONObject {
        val defaultConfigFile = AppConfigurationSpec("arn:aws:remote-config:us-west-2:ACCOUNT_ID:appConfig:APP_CONFIG_ID",
            "defaultArcusConfig.json", "UTF-8")
        // Reads the last saved configuration without syncing; the network sync happens only
        // through createArcusConnection or the worker.
        val configurationManager = ArcusConfigLoader.getConfigManager(context, merchantId)
        val arcusConfig = configurationManager.openConfiguration()
        // Falls back to the bundled defaultArcusConfig.json when there is no saved configuration
        // or it has no JSON object.
        return arcusConfig?.asJsonObject ?: ArcusConfigLoader.loadDefaultConfig(
            context, defaultConfigFile
        )
    }
}
