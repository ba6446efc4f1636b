/*
 * Tests two models. AmazonAuthorizationResponse reads status, auth code, client id and redirect
 * from result intent extras and rejects incomplete intents with AUTH_ERROR. AmazonPayError keeps
 * its type and message through a Parcel and can be read back from an intent's ERROR extra.
 */
package com.amazon.android.apay.commonlibrary

import android.content.Intent
import android.os.Parcel
import com.amazon.android.apay.commonlibrary.interfaces.model.AmazonAuthorizationResponse
import com.amazon.android.apay.commonlibrary.interfaces.model.AmazonPayError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModelsTest {
    @Test
    fun authorizationResponseIsReadFromTheResultIntent() {
        val response = AmazonAuthorizationResponse.fromIntent(Intent().putExtra("AUTH_STATUS", "SUCCESS")
            .putExtra("authCode", "CODE").putExtra("lwaClientId", "CLIENT").putExtra("redirectUri", "app://back"))
        assertEquals("SUCCESS", response.status)
        assertEquals("CODE", response.authCode)
        assertEquals("CLIENT", response.lwaClientId)
        assertEquals("app://back", response.redirectUrl)

        // A null intent, an empty intent and an intent with only authCode must each fail with
        // AUTH_ERROR.
        for (intent in listOf(null, Intent(), Intent().putExtra("authCode", "CODE"))) {
            try {
                AmazonAuthorizationResponse.fromIntent(intent)
                fail()
            } catch (error: AmazonPayError) {
                assertEquals("AUTH_ERROR", error.errorType)
            }
        }
    }

    @Test
    fun errorSurvivesAParcelAndIsReadFromAnIntent() {
        val parcel = Parcel.obtain()
        AmazonPayError("BROWSING_EXPERIENCE_ERROR", "no browser", IllegalStateException()).writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        val copy = AmazonPayError.CREATOR.createFromParcel(parcel)
        assertEquals("BROWSING_EXPERIENCE_ERROR", copy.errorType)
        assertEquals("no browser", copy.errorMessage)
        // The throwable does not survive the Parcel, so the copy's is null.
        assertNull(copy.throwable)

        val intent = Intent().putExtra("ERROR", copy as android.os.Parcelable)
        assertEquals("no browser", copy.fromIntent(intent)!!.errorMessage)
        // fromIntent gives null when the intent has no ERROR extra.
        assertNull(copy.fromIntent(Intent()))
    }
}
