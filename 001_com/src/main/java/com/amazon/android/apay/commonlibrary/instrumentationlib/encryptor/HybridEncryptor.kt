/*
 * Encrypts a string for one client with a hybrid scheme: a fresh 256-bit AES key encrypts the data
 * in GCM mode, and that key is then encrypted with OAEP padding under the client's RSA public key
 * from PublicKeyRegistry. encrypt performs both steps and passes the raw ciphertexts and the nonce
 * to buildEncryptedPayload, which Base64-encodes them into a string map together with the client
 * id. Nothing is kept between calls, so each call gets its own key and nonce.
 */
package com.amazon.android.apay.commonlibrary.instrumentationlib.encryptor

import android.util.Base64
import com.amazon.android.apay.commonlibrary.instrumentationlib.constants.PublicKeyRegistry
import java.security.KeyFactory
import java.security.SecureRandom
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * clientId picks the public key in encrypt and is copied into the payload's "clientId" entry.
 */
class HybridEncryptor(@JvmField val clientId: String) {

    /**
     * Encrypt the provided data using hybrid encryption strategy
     *
     * @param dataToBeEncrypted data string to be encrypted
     */
    fun encrypt(dataToBeEncrypted: String): Map<String, String> {
        try {
            val dataContentEncryptionKeyGenerator = KeyGenerator.getInstance("AES")
            dataContentEncryptionKeyGenerator.init(256)

            val dataContentEncryptionKey = dataContentEncryptionKeyGenerator.generateKey()
            val aesCipher = Cipher.getInstance("AES/GCM/NoPadding")
            val dataContentEncryptionKeyEncoded = SecretKeySpec(dataContentEncryptionKey.encoded,
                                                                "AES")
            // The nonce is blockSize bytes long, which is 16 for AES, and is filled from
            // SecureRandom; it is sent as "iv" because decryption needs it.
            val nonce = ByteArray(aesCipher.blockSize)
            val secureRandom = SecureRandom()
            secureRandom.nextBytes(nonce)

            aesCipher.init(Cipher.ENCRYPT_MODE,
                           dataContentEncryptionKeyEncoded,
                           IvParameterSpec(nonce))
            // In GCM the result holds the ciphertext followed by the authentication tag; the
            // string becomes bytes as UTF-8, Kotlin's default charset.
            val encryptedContentBytes =
                aesCipher.doFinal(dataToBeEncrypted.toByteArray())

            val encodedContentKey = dataContentEncryptionKey.encoded

            // An unknown clientId makes !! throw here, and the outer catch wraps it like any other
            // failure.
            val publicKeyString = PublicKeyRegistry.publicKeys[clientId]!!
            val publicBytes =
                Base64.decode(publicKeyString.toByteArray(), Base64.NO_WRAP)
            val keyFactory = KeyFactory.getInstance("RSA")
            val keySpec = X509EncodedKeySpec(publicBytes)
            val publicKey = keyFactory.generatePublic(keySpec)
            var encryptedContentKeyBytes: ByteArray
            // RSA failures are wrapped here and then wrapped again by the outer catch, so the RSA
            // message appears as the cause of the exception that is thrown.
            try {
                val cipher =
                    Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding")
                cipher.init(Cipher.ENCRYPT_MODE, publicKey)
                encryptedContentKeyBytes = cipher.doFinal(encodedContentKey)
            } catch (e: Exception) {
                throw Exception("Exception occured while encrypting session key using RSA encryption algorithm.",
                                e)
            }

            return buildEncryptedPayload(encryptedContentKeyBytes,
                                         encryptedContentBytes,
                                         nonce)
        } catch (e: Exception) {
            throw Exception("Exception occurred while encrypting data using AES encryption algorithm.",
                            e)
        }
    }

    /**
     * Create the payload map that must be returned
     *
     * @param encryptedSessionKey RSA-encrypted randomly generated key used to
     *   encrypt the data payload
     * @param encryptedData encrypted data
     * @param nonce nonce
     */
    fun buildEncryptedPayload(encryptedSessionKey: ByteArray,
                              encryptedData: ByteArray,
                              nonce: ByteArray): Map<String, String> {
        // URL_SAFE replaces + and / with - and _, NO_PADDING drops the trailing =, and NO_WRAP
        // prevents line breaks; for example, the 16-byte nonce encodes to 22 characters.
        val safeFlags = Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
        val base64Data = String(Base64.encode(encryptedData, safeFlags))
        val base64iv = String(Base64.encode(nonce, safeFlags))
        val base64SessionKey = String(Base64.encode(encryptedSessionKey, safeFlags))
        return mapOf("encryptedData" to base64Data,
                     "iv" to base64iv,
                     "encryptedSessionKey" to base64SessionKey,
                     "clientId" to clientId)
    }

}
