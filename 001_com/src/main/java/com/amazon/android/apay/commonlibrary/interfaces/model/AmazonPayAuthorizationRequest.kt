/*
 * Holds the client id, the code challenge and optional extra scopes for authorization; the scopes
 * default to null.
 */
package com.amazon.android.apay.commonlibrary.interfaces.model

class AmazonPayAuthorizationRequest @JvmOverloads constructor(val clientId: String,
                                                              val codeChallenge: String,
                                                              val additionalAuthScopes: List<String>? = null)
