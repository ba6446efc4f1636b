/*
 * Authorization result whose Gson field names match the property names; status and authCode are
 * declared non-null, while lwaClientId and redirectUrl may be null.
 */
package com.amazon.android.apay.commonlibrary.interfaces.model

import com.google.gson.annotations.SerializedName

class AmazonAuthorizationResponse(
    @field:SerializedName("status")
    val status: String,
    @field:SerializedName("authCode")
    val authCode: String,
    @field:SerializedName("lwaClientId")
    val lwaClientId: String?,
    @field:SerializedName("redirectUrl")
    val redirectUrl: String?
)
