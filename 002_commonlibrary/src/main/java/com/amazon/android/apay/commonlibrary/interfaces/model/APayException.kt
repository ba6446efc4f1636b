/*
 * Exception that carries an error type beside its message and optional cause; the two-argument
 * constructor delegates to the three-argument one with a null cause, which passes message and
 * cause to Exception.
 */
package com.amazon.android.apay.commonlibrary.interfaces.model

class APayException : Exception {
    val errorType: String
    val errorMessage: String
    val throwable: Throwable?

    constructor(errorType: String, errorMessage: String) : this(errorType, errorMessage, null)

    constructor(errorType: String, errorMessage: String, throwable: Throwable?) : super(errorMessage, throwable) {
        this.errorType = errorType
        this.errorMessage = errorMessage
        this.throwable = throwable
    }
}
