package com.amazon.android.apay.commonlibrary.browsinglib.manager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;
import android.window.SplashScreen;

import com.amazon.android.apay.commonlibrary.browsinglib.activity.BrowsingActivity;
import com.amazon.android.apay.commonlibrary.browsinglib.model.BrowsingRequest;
import com.amazon.android.apay.commonlibrary.commonlib.manager.AppConfigManager;
import com.amazon.android.apay.commonlibrary.commonlib.utils.InstrumentUtil;
import com.amazon.android.apay.commonlibrary.commonlib.utils.SignatureUtil;
import com.amazon.android.apay.commonlibrary.interfaces.model.AmazonPayTransactionRequest;

import java.util.UUID;

import org.json.JSONObject;

public class BrowsingManager {

    /**
     * Manager class to handle browsing operations within the Browsing Library.
     */

    public final String sessionId;


    //region Constructors
    public BrowsingManager() {
        // Each manager instance gets one random ID; it tags every metric and is sent as
        // stitchingId in both the browsing and rendering intents, so one instance should serve one
        // transaction.
        sessionId = UUID.randomUUID().toString();
    }
    //endregion

    //region Public Methods

    /**
     * The {@link BrowsingManager#resolveBrowsingTarget} method determines the appropriate
     * browsing view for processing a transaction.
     *
     * <p>The {@link BrowsingManager#resolveBrowsingTarget} method follows this execution flow:
     *
     * <ul>
     *   <li>View Type Detection:
     *     <ul>
     *       <li>Checks if VIEW_TYPE is explicitly defined as "WEB_BROWSER" in request data.
     *       <li>Parses the payment URL and checks for the following:
     *         <ul>
     *           <li>path = "/auth_sp"
     *           <li>browserRedirect = true
     *         </ul>
     *       <li>If VIEW_TYPE is "WEB_BROWSER" or the URL contains browserRedirect=true under the specified path,
     *           returns CCT (Custom Chrome Tab) by calling createBrowsingActivityIntent.
     *     </ul>
     *   <li>If none of the above conditions are met, the method continues to check for M-Shop availability.
     *   <li>M-Shop Availability Check:
     *     <ul>
     *       <li>Resolves the activity for the rendering service intent and retrieves its package information
     *           (signing information based on the OS version) to determine whether the superwallet
     *           container is present.
     *       <li>If it is present, fetches the config using {@link AppConfigManager}, passing the context
     *           and client ID, and reads isSuperSDKEnabled from the JSON response.
     *       <li>If fetching or parsing the config fails, the config is treated as enabled.
     *       <li>If any other error occurs during the check, falls back to CCT.
     *     </ul>
     *   <li>Intent Creation Based on View:
     *     <ul>
     *       <li>If the superwallet container is present and isSuperSDKEnabled is true, creates an Intent
     *           using createRenderingServiceIntent, sets its component to KuberRenderingActivity and
     *           returns a Pair with the MSHOP view type and the Intent.
     *       <li>Otherwise creates an Intent using createBrowsingActivityIntent and returns a Pair with
     *           the CCT view type and the Intent.
     *     </ul>
     * </ul>
     *
     * @param transactionRequest containing the transaction details, merchantID and the payment URL
     * @param context to check M-Shop availability
     * @param clientId passed to the config lookup
     * @return a {@link Pair} containing the view type {@link String} and the corresponding intent
     */
    public final Pair<String, Intent> resolveBrowsingTarget(final AmazonPayTransactionRequest transactionRequest,
                                            final Context context, final String clientId) {

        // An explicit VIEW_TYPE of "WEB_BROWSER" wins over everything else, including an installed
        // M-Shop; a missing data map or key simply means no preference.
        boolean defaultToCCT = transactionRequest.getData() != null
                && transactionRequest.getData().containsKey("VIEW_TYPE")
                && "WEB_BROWSER".equals(transactionRequest.getData().get("VIEW_TYPE"));

        if (!defaultToCCT) {
            try {
                // A null or malformed payment URL must not abort resolution, so any parse failure
                // just leaves the M-Shop check to decide.
                Uri paymentUri = Uri.parse(transactionRequest.getPaymentUrl());
                // Both parts are required: for example "/auth_sp?browserRedirect=true" forces CCT,
                // while "/auth_sp" alone or browserRedirect on another path does not; parseBoolean
                // treats a missing value as false.
                defaultToCCT = "/auth_sp".equals(paymentUri.getPath())
                        && Boolean.parseBoolean(paymentUri.getQueryParameter("browserRedirect"));
            } catch (Exception ignored) {
            }
        }

        if (defaultToCCT) {
            InstrumentUtil.addMetricEvent("ViewTypeCCT", "BrowsingManager", sessionId);
            return new Pair<>("CCT",
                    createBrowsingActivityIntent(context, transactionRequest));
        } else {
            // Check if MShop is Arcus-compatible
            boolean shouldLaunchMshopView;
            // Any unexpected error in the detection or metrics below lands in the outer catch and
            // resolves to CCT instead of failing the payment.
            try {
                Boolean mshopHasSuperWalletContainer;
                try {
                    Intent mShopProcessingActivity = createRenderingServiceIntent(transactionRequest);
                    // Resolving the rendering intent finds whichever package answers the action,
                    // so its signature is checked before it is trusted as M-Shop.
                    ActivityInfo activityInfo = mShopProcessingActivity.resolveActivityInfo(context.getPackageManager(), 0);
                    if (activityInfo != null) {
                        String mshopPackage = activityInfo.packageName;
                        // GET_SIGNATURES is deprecated from API 28, so newer devices ask for
                        // signing certificates; the helper receives whichever form was requested.
                        int flags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                                ? PackageManager.GET_SIGNING_CERTIFICATES
                                : PackageManager.GET_SIGNATURES;
                        // The package can be removed between resolving and this lookup, which is
                        // why NameNotFoundException is treated as "not present".
                        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(mshopPackage, flags);
                        mshopHasSuperWalletContainer = SignatureUtil.isSignedByMshop(packageInfo);
                    } else {
                        mshopHasSuperWalletContainer = false;
                    }

                } catch (PackageManager.NameNotFoundException ignored) {
                    mshopHasSuperWalletContainer = false;
                }

                boolean isArcusEnabled = false;

                // The remote config is fetched only when the container exists, avoiding the lookup
                // on devices that will use CCT anyway.
                if (mshopHasSuperWalletContainer) {
                    try {
                        AppConfigManager appConfigManager = new AppConfigManager();
                        JSONObject arcusConfigResponse = appConfigManager.getConfigData(context, clientId);
                        // A missing key, a null response or a fetch error all land in the catch
                        // and count as enabled, so an unreachable config never blocks M-Shop.
                        isArcusEnabled = arcusConfigResponse.getBoolean("isSuperSDKEnabled");
                    } catch (Exception ignored) {
                        // Config could not be read: treat it as enabled
                        isArcusEnabled = true;
                    }
                }

                if (isArcusEnabled) {
                    InstrumentUtil.addMetricEvent("ArcusConfigTrue", "BrowsingManager", sessionId);
                } else {
                    InstrumentUtil.addMetricEvent("ArcusConfigFalse", "BrowsingManager", sessionId);
                }

                // Use MShop view only if the superwallet container is present and the config is enabled
                if (!mshopHasSuperWalletContainer) {
                    InstrumentUtil.addMetricEvent("MshopWalletContainerNotPresent", "BrowsingManager", sessionId);
                } else {
                    InstrumentUtil.addMetricEvent("MshopWalletContainerPresent", "BrowsingManager", sessionId);
                }
                // M-Shop is chosen only when both the signed container and the config agree;
                // either one false yields CCT.
                shouldLaunchMshopView = mshopHasSuperWalletContainer && isArcusEnabled;

            } catch (Exception e) {
                InstrumentUtil.addMetricEvent("ViewTypeCCTFallbackMshopCheckError", "BrowsingManager", sessionId);
                shouldLaunchMshopView = false;
            }

            if (shouldLaunchMshopView) {
                // If MShop is Arcus-compatible, use MShop view
                InstrumentUtil.addMetricEvent("ViewTypeAPP", "BrowsingManager", sessionId);
                Intent mShopIntent = createRenderingServiceIntent(transactionRequest);
                // The explicit component pins the intent to a single activity in that package,
                // instead of whatever the implicit action would resolve to.
                mShopIntent.setComponent(new ComponentName("in.amazon.mShop.android.shopping",
                        "com.amazon.mShop.kuber.rendering.activity.KuberRenderingActivity"));
                return new Pair<>("MSHOP", mShopIntent);
            } else {
                InstrumentUtil.addMetricEvent("ViewTypeCCTFallback", "BrowsingManager", sessionId);
                // If MShop is not Arcus-compatible, use CCT view
                return new Pair<>("CCT",
                        createBrowsingActivityIntent(context, transactionRequest));
            }
        }
    }

    /**
     * Only the M-Shop view gets options; for CCT this returns null, which startActivityForResult
     * accepts as no options.
     */
    public final Bundle buildActivityOptions(final String viewType) {
        Bundle options = null;
        if ("MSHOP".equals(viewType)) {
            options = new Bundle();
            // The raw key is passed straight to the platform launch options, requesting the icon
            // splash style when M-Shop starts.
            options.putInt("android.activity.splashScreenStyle", SplashScreen.SPLASH_SCREEN_STYLE_ICON);
        }
        return options;
    }

    /**
     * This method makes the BrowsingActivityRequest for CCT view.
     * @param transactionRequest containing the transaction details
     * @param context used to build the intent and as fallback merchant ID source
     * @return a component Intent containing the BrowsingActivityRequest
     */
    public final Intent createBrowsingActivityIntent(final Context context, final AmazonPayTransactionRequest transactionRequest) {
        String paymentUrl = transactionRequest.getPaymentUrl();
        String updatedUrl = paymentUrl;
        String stitchingId = this.sessionId;

        try {
            Uri uri = Uri.parse(paymentUrl);
            // The stitching ID is appended only when the URL already has a query, since "&" needs
            // an existing "?"; a URL without parameters is passed on unchanged, without
            // stitchingId.
            if (!uri.getQueryParameterNames().isEmpty()) {
                Uri updatedUri = Uri.parse(paymentUrl + "&stitchingId=" + stitchingId);
                updatedUrl = updatedUri.toString();
            } else {
                updatedUrl = uri.toString();
            }
        } catch (Exception ignored) {}

        // Extract Merchant ID and custom toolbar color.
        String merchantId;
        if (transactionRequest.getData() != null
                && transactionRequest.getData().containsKey("MERCHANT_ID")) {
            // The cast assumes MERCHANT_ID holds a String; another type throws ClassCastException
            // to the caller.
            merchantId = (String) transactionRequest.getData().get("MERCHANT_ID");
        } else if (context.getPackageName() == null) {
            merchantId = "UNKNOWN";
        } else {
            merchantId = context.getPackageName();
        }
        String toolbarColor = "#FFFFFF"; // Default color

        if (transactionRequest.getData() != null && transactionRequest.getData().containsKey("CUSTOM_TAB_TOOLBAR_COLOR")) {
            toolbarColor = (String) transactionRequest.getData().get("CUSTOM_TAB_TOOLBAR_COLOR");
        }

        // merchantId and toolbarColor can still be null here if the data map holds null for those
        // keys, despite the NonNull annotations.
        BrowsingRequest browsingRequest = new BrowsingRequest(updatedUrl, stitchingId, merchantId, toolbarColor);

        Intent intent = new Intent(context, BrowsingActivity.class);
        intent.putExtra("BrowsingActivityRequest", browsingRequest);
        return intent;
    }

    /**
     * This method makes the Intent for MShop SDKless View.
     *
     * @param transactionRequest containing the transaction details
     * @return an Intent containing the details of the transaction
     */
    public final Intent createRenderingServiceIntent(final AmazonPayTransactionRequest transactionRequest) {
        final Intent intent = new Intent("com.amazon.mShop.kuber.rendering.activity.PaymentRenderingService");
        intent.putExtra("url", transactionRequest.getPaymentUrl());
        intent.putExtra("stitchingId", sessionId);
        // CLIENT_ID is added only when the request carries MERCHANT_ID; unlike the CCT path there
        // is no package-name fallback.
        if ( transactionRequest.getData() != null && transactionRequest.getData().containsKey("MERCHANT_ID")) {
            intent.putExtra("CLIENT_ID", (String) transactionRequest.getData().get("MERCHANT_ID"));
        }
        // Intent filtering matches on both action and data, so this URI scheme must match what the
        // receiving activity declares.
        intent.setData(Uri.parse("apay_wallet_intent://pay"));
        return intent;
    }

    /**
     * Returns null when no MERCHANT_ID is supplied; callers pass that on as the client ID for the
     * config lookup.
     */
    public final String getMerchantId(final AmazonPayTransactionRequest transactionRequest) {
        String merchantId = null;

        if (transactionRequest.getData() != null
                && transactionRequest.getData().containsKey("MERCHANT_ID")) {
            merchantId = (String) transactionRequest.getData().get("MERCHANT_ID");
        }
        return merchantId;
    }
    //endregion
}
