/*
 * Lists payment instrument types; value returns the same string as type.
 */
package com.amazon.android.apay.commonlibrary.interfaces.model

enum class PaymentInstrumentType(val type: String) {
    AMAZON_PAY_WALLET("AMAZON_PAY_WALLET");

    val value: String
        get() = type
}
