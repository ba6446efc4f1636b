package com.amazon.android.apay.commonlibrary.browsinglib.role;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import androidx.annotation.NonNull;

import com.amazon.android.apay.commonlibrary.browsinglib.manager.BrowsingManager;
import com.amazon.android.apay.commonlibrary.commonlib.utils.InstrumentUtil;
import com.amazon.android.apay.commonlibrary.interfaces.internal.SDKBrowsingRole;
import com.amazon.android.apay.commonlibrary.interfaces.model.AmazonPayError;
import com.amazon.android.apay.commonlibrary.interfaces.model.AmazonPayTransactionRequest;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Entry point for web payments: picks M-Shop or CCT, either launching it directly or handing the
 * intent back for the caller to launch.
 */
public class SDKBrowsingRoleImpl implements SDKBrowsingRole {

    /**
     * Role implementation class which launches the browsing flow for web payments.
     */

    //region Public Methods

    /**
     * The {@link SDKBrowsingRoleImpl#startBrowsing} method initiates the transaction workflow
     * for web payments:
     * <ul>
     *   <li> By calling {@link BrowsingManager#resolveBrowsingTarget} method, it determines the
     *   appropriate view to use for processing the transaction.
     *    <li> Finally, it calls startActivityForResult method to launch the activity.
     *    <li> If launching the M-Shop view fails, it falls back to the CCT by
     *    invoking startActivityForResult with an Intent created by using Custom Chrome Tabs.
     * </ul>
     *
     * @param paymentRequest containing the transaction details
     * @param activity to perform browsing operations
     * @param requestCode for the browser flow
     */
    @Override
    public void startBrowsing(@NonNull final AmazonPayTransactionRequest paymentRequest,
                              @NonNull final Activity activity, final int requestCode) {
        final BrowsingManager browsingManager = new BrowsingManager();
        final String metricName = "Error";
        final String componentName = "BrowsingManager";

        try {
            InstrumentUtil.addMetricEvent("Initiate",
                    "BrowsingManager", browsingManager.sessionId);
            // The merchant ID doubles as the client ID for the config lookup and may be null.
            final String clientID = browsingManager.getMerchantId(paymentRequest);
            final Pair<String, Intent> viewTypeToIntent =
                    browsingManager.resolveBrowsingTarget(paymentRequest, activity, clientID);

            // Launch failures are caught here so an M-Shop view that cannot start still falls back
            // to CCT within the same request code; a CCT launch failure goes to the outer handler.
            try {
                // Initiate Payment Processing Using Selected View Type
                activity.startActivityForResult(viewTypeToIntent.second, requestCode,
                        browsingManager.buildActivityOptions(viewTypeToIntent.first));
            } catch (Exception e) {
                //Fall back to CCT
                if ("MSHOP".equals(viewTypeToIntent.first)) {
                    InstrumentUtil.addMetricEvent("ViewTypeCCTFallbackMshopOpenError",
                            "BrowsingManager", browsingManager.sessionId);
                    Intent cctActivity = browsingManager.createBrowsingActivityIntent(activity, paymentRequest);
                    // The fallback launch has no options and is not guarded; its failure goes to
                    // the outer handler.
                    activity.startActivityForResult(cctActivity, requestCode);
                } else {
                    throw e;
                }
            }

            InstrumentUtil.addMetricEvent("Completed",
                    "BrowsingManager", browsingManager.sessionId);

        } catch (final Exception e) {
            InstrumentUtil.addMetricEvent(metricName, componentName, "BrowsingError", Arrays.toString(e.getStackTrace()),
                    browsingManager.sessionId);

            // AmazonPayError passes through unchanged so its code survives; anything else is
            // wrapped as PAYMENT_ERROR with the original as cause.
            if(e instanceof AmazonPayError) {
                throw e;
            } else {
                throw new AmazonPayError("PAYMENT_ERROR", "Something went wrong!!", e);
            }
        }
    }

    /**
     * Same resolution as startBrowsing without launching: the map holds the Intent under "Intent"
     * and the possibly null Bundle under "Options", and no fallback applies.
     */
    @Override
    public Map<String, Object> getBrowsingIntent(@NonNull final AmazonPayTransactionRequest transactionRequest,
                                                 @NonNull final Context context) {
        final BrowsingManager browsingManager = new BrowsingManager();
        final Map<String, Object> browsingIntent = new HashMap<>();

        try {
            final String clientID = browsingManager.getMerchantId(transactionRequest);

            final Pair<String, Intent> viewTypeToIntent =
                    browsingManager.resolveBrowsingTarget(transactionRequest, context, clientID);
            browsingIntent.put("Intent", viewTypeToIntent.second);
            browsingIntent.put("Options",
                    browsingManager.buildActivityOptions(viewTypeToIntent.first));

            return browsingIntent;
        } catch (final Exception e) {
            final String metricName = "Error";
            final String componentName = "BrowsingManager";
            InstrumentUtil.addMetricEvent(metricName, componentName, "BrowsingIntentBuildError", Arrays.toString(e.getStackTrace()),
                    browsingManager.sessionId);

            if(e instanceof AmazonPayError) {
                throw e;
            } else {
                // Wrapped failures here use the code "ERROR", not the "PAYMENT_ERROR" of
                // startBrowsing.
                throw new AmazonPayError("ERROR", "Something went wrong!!", e);
            }
        }
    }

    //endregion
}
