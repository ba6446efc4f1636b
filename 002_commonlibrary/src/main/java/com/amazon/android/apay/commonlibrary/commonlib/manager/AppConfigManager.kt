package com.amazon.android.apay.commonlibrary.commonlib.manager

import android.app.Activity
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.amazon.android.apay.commonlibrary.commonlib.arcus.ArcusConfigCallback
import com.amazon.android.apay.commonlibrary.commonlib.utils.ArcusClientProvider
import com.amazon.android.apay.commonlibrary.commonlib.utils.InstrumentUtil
import com.amazon.android.apay.commonlibrary.interfaces.model.APayException
import com.amazonaws.mobileconnectors.remoteconfiguration.exceptions.RemoteConfigurationException
import com.amazonaws.mobileconnectors.remoteconfiguration.internal.ConfigurationDbHelper
import java.util.concurrent.Executors
import org.json.JSONException
import org.json.JSONObject

/**
 * This class represents the entry point for establishing ArcusConnection.
 *
 */
class AppConfigManager {
    companion object {

        /**
         * It establishes ArcusConnection on the background thread of application.
         * It makes the call to createConfigClient and client#sync
         * for syncing the arcus configuration.
         * @param context Context of the app.
         */
        fun initializeArcusConnection(context: Context, appConfigManager: AppConfigManager, merchantId:String) {
            // Runs on a background executor; every exception is reported with code "420" and
            // swallowed, so the caller never sees a sync failure.
            try {
                InstrumentUtil.addMetricEvent(
                    "appConfigInitializationStarted",
                    "ArcusConfig",
                    context
                )
                val arcusClientProvider = ArcusClientProvider.instance
                val client = arcusClientProvider.createConfigClient(context,merchantId)

                InstrumentUtil.addMetricEvent(
                    "appConfigSyncInvoked",
                    "ArcusConfig",
                    context
                )
                client.sync(ArcusConfigCallback(context))
                InstrumentUtil.addMetricEvent(
                    "appConfigInitializationComplete",
                    "ArcusConfig",
                    context
                )
            } catch (exception: Exception) {
                InstrumentUtil.addMetricEvent(
                    "appConfigConnectionException",
                    "ArcusConfig",
                    context,
                    "420",
                    exception.stackTraceToString()
                )
            }
        }
    }

    /**
     * This method is a public entry point for initializing ArcusConnection.
     * It validates that the context is either an Activity or
     * the Application Context. If the context is valid, it spawns a new thread to
     * handle the connection asynchronously. For an invalid context, it throws an APayException.
     *
     * @param context The context of the calling scenario
     * Should be either the Activity or the Application Context.
     */
    fun createArcusConnection(context: Context, merchantId:String) {
        // A Kotlin non-null Context can never be null here; the check only guards Java callers
        // that pass null anyway.
        if (context == null) {
            throw APayException(
                "Initialisation Error",
                "[App Initialization Error] context can not be null"
            )
        }
        // Only an Activity or the application context itself is accepted; wrappers such as a
        // Service are rejected.
        if ((context is Activity) || (context == context.applicationContext)) {
            // Each call creates a new single-thread executor that is shut down once its task is
            // done, and the returned Future is ignored.
            val executor = Executors.newSingleThreadExecutor()
            executor.submit {
                initializeArcusConnection(context, this, merchantId)
            }
            executor.shutdown()
        } else {
            throw APayException(
                "Initialisation Error",
                "[App Initialization Error]Context object should be either an Activity or the ApplicationContext"
            )
        }
    }

    /**
     * This method retrieves the cached configuration in arcus.
     * @param context Context of the app.
     * @return JSONObject representing the cached configuration.
     */
    fun getConfigData(context: Context, merchantId: String): JSONObject {
        val arcusClientProvider = ArcusClientProvider.instance
        // Reads the locally cached configuration only; no network sync happens here.
        val dbHelper = arcusClientProvider.createConfigClient(context,merchantId).dbHelper
        // Read the single cached configuration row inside a transaction
        val configuration = synchronized(dbHelper) {
            var database: SQLiteDatabase? = null
            var cursor: Cursor? = null
            try {
                // The finally block closes the cursor, ends the transaction and then calls
                // dbHelper.close(), in reverse order of acquisition. The fields stay null
                // until each resource exists, so a failed open skips whatever was never acquired.
                val openedDatabase = dbHelper.writableDatabase
                database = openedDatabase
                openedDatabase.beginTransaction()
                val queriedCursor = openedDatabase.query("configuration", ConfigurationDbHelper.COLUMNS, null, null, null, null, null)
                cursor = queriedCursor
                // The transaction is marked successful before the row is read; it is only a read,
                // so nothing depends on a commit.
                openedDatabase.setTransactionSuccessful()
                // If no cached row exists yet, for example before the first sync, a "Configuration
                // not found" exception is thrown to the caller.
                if (queriedCursor == null || !queriedCursor.moveToFirst()) {
                    throw RemoteConfigurationException("Configuration not found")
                }
                dbHelper.readConfiguration(queriedCursor)
            } finally {
                cursor?.close()
                database?.endTransaction()
                dbHelper.close()
            }
        }
        val configJson = try {
            JSONObject(configuration.asString)
        } catch (e: JSONException) {
            throw IllegalStateException("The configuration is invalid.", e)
        }
        InstrumentUtil.addMetricEvent(
            "appConfigAlreadySynced",
            "ArcusConfig",
            context
        )
        return configJson
    }
}
