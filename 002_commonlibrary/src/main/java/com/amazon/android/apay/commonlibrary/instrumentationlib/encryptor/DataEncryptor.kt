/*
 * Encrypts a string in two layers. A fresh 256-bit AES key and a random IV encrypt the data in GCM
 * mode, and the client's registered RSA public key wraps that AES key with OAEP. buildPayload then
 * Base64-encodes the three byte arrays into a string map together with the client id. A receiver
 * holding the matching private key must unwrap the session key first, then decrypt the data with
 * it and the IV.
 */
package com.amazon.android.apay.commonlibrary.instrumentationlib.encryptor

import android.util.Base64

import java.security.KeyFactory
import java.security.SecureRandom
import java.security.spec.X509EncodedKeySpec

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

import com.amazon.android.apay.commonlibrary.instrumentationlib.constants.PublicKeyRegistry

class DataEncryptor(private val clientId: String) {
    fun encrypt(dataToBeEncrypted: String): Map<String, String> {
        try {
            val keyGenerator = KeyGenerator.getInstance("AES")
            keyGenerator.init(256)
            // Generating SecretKey
            val symmetricKey = keyGenerator.generateKey()

            // Encrypting the data with the secret key
            val aesCipher = Cipher.getInstance("AES/GCM/NoPadding")
            val secretKeySpec =
                SecretKeySpec(symmetricKey.encoded, "AES")

            // Generating a random IV of the cipher's block size for each request
            val iv = ByteArray(aesCipher.blockSize)
            // AES has a 16-byte block size, so the IV is 16 bytes. It travels unencrypted in the
            // payload because the receiver needs it.
            SecureRandom().nextBytes(iv)
            aesCipher.init(
                Cipher.ENCRYPT_MODE,
                secretKeySpec,
                IvParameterSpec(iv)
            )

            // Kotlin's toByteArray encodes as UTF-8. In GCM mode the result is the ciphertext with
            // the authentication tag appended.
            val encryptedData = aesCipher.doFinal(dataToBeEncrypted.toByteArray())
            val sessionKey = symmetricKey.encoded
            // Load the RSA public key
            val publicKeyBytes: ByteArray = PublicKeyRegistry.publicKeys[clientId]!!.toByteArray()
            val keySpec = X509EncodedKeySpec(Base64.decode(publicKeyBytes, Base64.NO_WRAP))

            val keyFactory = KeyFactory.getInstance("RSA")
            val publicKey = keyFactory.generatePublic(keySpec)

            // An RSA failure gets its own message here, and the outer catch then wraps that
            // exception again. A caller therefore sees the AES message, with the RSA one as its
            // cause.
            val encryptedSessionKey: ByteArray = try {
                // Init Cipher with OAEP (SHA-1, MGF1) padding
                val rsaCipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding")
                rsaCipher.init(Cipher.ENCRYPT_MODE, publicKey)
                rsaCipher.doFinal(sessionKey)
            } catch (ex: Exception) {
                throw Exception(
                    "Exception occured while encrypting session key using RSA encryption algorithm.", ex
                )
            }
            return buildPayload(encryptedSessionKey, encryptedData, iv)
        } catch (ex: Exception) {
            throw Exception(
                "Exception occured while encrypting data using AES encryption algorithm.", ex
            )
        }
    }

    /**
     * Each field uses URL-safe Base64 with no padding or line breaks. For example, a 16-byte IV
     * becomes 22 characters instead of 24.
     */
    fun buildPayload(
        encryptedSessionKey: ByteArray, encryptedData: ByteArray, iv: ByteArray
    ): Map<String, String> {
        val encodedEncryptedBytes = String(
            Base64.encode(encryptedData, Base64.NO_PADDING or Base64.NO_WRAP or Base64.URL_SAFE)
        )
        val encodedIvBytes = String(
            Base64.encode(iv, Base64.NO_PADDING or Base64.NO_WRAP or Base64.URL_SAFE)
        )
        val encodedEncryptedSessionKey = String(
            Base64.encode(encryptedSessionKey, Base64.NO_PADDING or Base64.NO_WRAP or Base64.URL_SAFE)
        )
        return mapOf(
            "encryptedData" to encodedEncryptedBytes,
            "iv" to encodedIvBytes,
            "encryptedSessionKey" to encodedEncryptedSessionKey,
            "clientId" to clientId
        )
    }
}
