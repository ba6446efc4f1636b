/*
 * Callback whose success carries no data; a failure arrives as an APayException.
 */
package com.amazon.android.apay.commonlibrary.interfaces.model

interface AmazonPayCallback {
    fun onSuccess()
    fun onError(error: APayException)
}
