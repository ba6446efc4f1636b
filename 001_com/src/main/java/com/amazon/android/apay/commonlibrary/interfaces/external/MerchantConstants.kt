/*
 * Holds the string keys and values shared with merchant code for result status, view type,
 * merchant id, toolbar colour and error reporting.
 */
package com.amazon.android.apay.commonlibrary.interfaces.external

object MerchantConstants {
        const val SUCCESS="SUCCESS"
        const val ERROR="ERROR"
        const val VIEW_TYPE="VIEW_TYPE"
        const val VIEW_TYPE_APP = "AMAZON_APP"
        const val VIEW_TYPE_BROWSER = "WEB_BROWSER"
        const val MERCHANT_ID = "MERCHANT_ID"
        const val CUSTOM_TAB_TOOLBAR_COLOR = "CUSTOM_TAB_TOOLBAR_COLOR"

        /**
         * Error type values; AUTH_ERROR is the type AmazonAuthorizationResponse gives its errors
         * when an authorization result cannot be read.
         */
        const val PAYMENT_ERROR = "PAYMENT_ERROR"
        const val BROWSING_EXPERIENCE_ERROR = "BROWSING_EXPERIENCE_ERROR"
        const val AUTH_ERROR = "AUTH_ERROR"
        const val MESSAGE = "MESSAGE"
        const val ERROR_TYPE = "ERROR_TYPE"
}
