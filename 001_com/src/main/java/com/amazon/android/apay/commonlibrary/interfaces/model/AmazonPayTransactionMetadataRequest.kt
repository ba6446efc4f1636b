/*
 * Wraps an optional map of values for a payment-metadata request.
 */
package com.amazon.android.apay.commonlibrary.interfaces.model

class AmazonPayTransactionMetadataRequest @JvmOverloads constructor(
    val data: HashMap<String, Any>? = null)
