/*
 * Models the result of authorization and builds it from the extras of the intent that comes back.
 */
package com.amazon.android.apay.commonlibrary.interfaces.model

import android.content.Intent
import com.google.gson.annotations.SerializedName

/**
 * Result of the authorization flow.
 * @param status authorization status
 * @param authCode authorization code.
 * @param lwaClientId Id for client.
 * @param redirectUrl redirected url
 */
class AmazonAuthorizationResponse(@SerializedName("status") val status: String,
                                  @SerializedName("authCode") val authCode:String?,
                                  @SerializedName("lwaClientId")val lwaClientId: String?,
                                  @SerializedName("redirectUrl")val redirectUrl: String?) {

    companion object {
        @Throws(RuntimeException::class)
        fun fromIntent(data: Intent?): AmazonAuthorizationResponse {
            // A null intent skips this block and falls through to the final throw.
            data?.let {
                try {
                    // Only AUTH_STATUS is required; the other three extras may be absent and
                    // become null fields, and the redirectUri extra fills redirectUrl.
                    if(it.extras!!.containsKey("AUTH_STATUS")) {
                        return AmazonAuthorizationResponse(
                            data.extras!!.getString("AUTH_STATUS")!!,
                            data.extras!!.getString("authCode"),
                            data.extras!!.getString("lwaClientId"),
                            data.extras!!.getString("redirectUri")
                        )
                    }
                } catch (e: Exception) {
                    // Any failure inside the try, such as null extras or a null status, is turned
                    // into an AmazonPayError of type AUTH_ERROR.
                    throw AmazonPayError(
                        "AUTH_ERROR",
                        "Error while reading authorization result"
                    )
                }
            }
            // Reached for a null intent, or for one whose extras lack AUTH_STATUS.
            throw AmazonPayError(
                "AUTH_ERROR",
                "Intent passed is null or intent does not contain status extra"
            )

        }
    }
}
