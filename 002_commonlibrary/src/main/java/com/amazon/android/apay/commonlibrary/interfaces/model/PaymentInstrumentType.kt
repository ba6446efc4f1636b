/*
 * Enum of instrument types with WALLET as its only entry, whose value string getType returns.
 */
package com.amazon.android.apay.commonlibrary.interfaces.model

enum class PaymentInstrumentType(val value: String) {
    WALLET("WALLET");

    fun getType(): String {
        return value
    }
}
