/*
 * Metadata request naming an instrument type; the one-argument constructor leaves the extra data
 * map null.
 */
package com.amazon.android.apay.commonlibrary.interfaces.model

class AmazonPaymentMetadataRequest(val paymentInstrumentType: PaymentInstrumentType, val data: HashMap<String,Any?>?) {
    constructor(paymentInstrumentType: PaymentInstrumentType) : this(paymentInstrumentType, null)
}
