/*
 * Payment request that pairs an instrument type with a payment URL and an optional map of extra
 * data; the two-argument constructor sets data to null.
 */
package com.amazon.android.apay.commonlibrary.interfaces.model

class AmazonPaymentRequest(
    val paymentInstrumentType: PaymentInstrumentType,
    val paymentUrl: String,
    val data: HashMap<String, Any?>?
) {

    constructor(paymentInstrumentType: PaymentInstrumentType, paymentUrl: String) : this(
        paymentInstrumentType,
        paymentUrl,
        null
    )
}
