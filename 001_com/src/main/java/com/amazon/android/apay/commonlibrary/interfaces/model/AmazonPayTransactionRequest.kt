/*
 * Carries the payment URL plus an optional map of extra request data.
 */
package com.amazon.android.apay.commonlibrary.interfaces.model

class AmazonPayTransactionRequest @JvmOverloads constructor(
    val paymentUrl: String,
    val data: HashMap<String, Any>? = null)
