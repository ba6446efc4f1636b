/*
 * Constant strings shared by the SDK: the SUCCESS and ERROR markers, the VIEW_TYPE key with its
 * app and browser values, and keys for merchant ID, custom tab toolbar color, error kinds, message
 * and error type.
 */
package com.amazon.android.apay.commonlibrary.interfaces.external

object MerchantConstants {
    const val SUCCESS: String = "SUCCESS"
    const val ERROR: String = "ERROR"
    const val VIEW_TYPE: String = "VIEW_TYPE"
    /**
     * The values of these two constants differ from their names, so compare against the constants
     * and not against the names.
     */
    const val VIEW_TYPE_APP: String = "AMAZON_APP"
    const val VIEW_TYPE_BROWSER: String = "WEB_BROWSER"
    /**
     * @constant MERCHANT_ID
     * @note Key for the merchant ID property
     */
    const val MERCHANT_ID: String = "MERCHANT_ID"
    const val CUSTOM_TAB_TOOLBAR_COLOR: String = "CUSTOM_TAB_TOOLBAR_COLOR"
    const val PAYMENT_ERROR: String = "PAYMENT_ERROR"
    const val BROWSING_EXPERIENCE_ERROR: String = "BROWSING_EXPERIENCE_ERROR"
    const val MESSAGE: String = "MESSAGE"
    const val ERROR_TYPE: String = "ERROR_TYPE"
}
