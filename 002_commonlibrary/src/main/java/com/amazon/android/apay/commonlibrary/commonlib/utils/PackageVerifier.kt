/*
 * Reads the version of one fixed installed package and checks signing certificates against
 * expected SHA-256 hex digests. getMshopInfo splits the package's version name on ":" into an app
 * part and an SDK part. Certificate checks go from computeCertificateHash, which parses the
 * signature bytes as X.509 and hashes the encoding, to toHexString. isSignatureMatching then
 * compares that hex text with the expected value.
 */
package com.amazon.android.apay.commonlibrary.commonlib.utils

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import com.amazon.android.apay.commonlibrary.interfaces.model.VersionInfo
import java.io.ByteArrayInputStream
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory

object PackageVerifier {


     fun getMshopInfo(context: Context): VersionInfo {
        return try {
            // Get the PackageManager
            val packageManager: PackageManager = context.packageManager

            // Get the package information for the specified package name
            val packageInfo: PackageInfo =
                packageManager.getPackageInfo("in.amazon.mShop.android.shopping", 0)
            val versionName = packageInfo.versionName
            // For versionName "a:b:c:d:e", the app version is "a" and the SDK version is "b:c:d".
            // A null versionName gives null for both while still marking the package as present.
            val mshopAppVersion = versionName?.split(":")?.get(0)
            // A version name with fewer than four ":" parts makes subList throw. The catch below
            // then reports the package as absent even though it is installed.
            val mshopSdkVersion = versionName?.split(":")?.subList(1, 4)?.joinToString(":")
            InstrumentUtil.addMetricEvent("mshopPresent", "Mshop", context)
            VersionInfo(true, mshopAppVersion, mshopSdkVersion)
        } catch (e: Exception) {
            InstrumentUtil.addMetricEvent("mshopNotPresent", "Mshop", context)
            VersionInfo(false, "", "")
        }
    }

    @Throws(IOException::class, CertificateException::class, NoSuchAlgorithmException::class)
    fun computeCertificateHash(signature: Signature, hashingAlgorithm: String): String? {
        ByteArrayInputStream(signature.toByteArray()).use { input ->
            val certificateFactory = CertificateFactory.getInstance("X.509")
            val x509Certificate = certificateFactory.generateCertificate(input)
            // encoded returns the certificate's DER bytes, and the digest is taken over those
            // bytes, not the raw signature array.
            val certificate = x509Certificate.encoded
            val messageDigest = MessageDigest.getInstance(hashingAlgorithm)
            return toHexString(messageDigest.digest(certificate))
        }
    }

    fun isSignatureMatching(expectedSignature: String?, signature: Signature): Boolean {
        return try {
            // The hex case is ignored, as toHexString writes upper case. Any parsing or hashing
            // error counts as a mismatch; a null expected value never matches a computed hash.
            expectedSignature.equals(computeCertificateHash(signature, "SHA-256"), ignoreCase = true)
        } catch (e: Exception) {
            false
        }
    }

    fun toHexString(value: ByteArray?): String? {
        // "%02X" formats each byte unsigned and in upper case, so the bytes 0x0A and -1 give
        // "0AFF". A null array returns null, and an empty one returns "".
        return value?.joinToString(separator = "") { byteValue -> "%02X".format(byteValue) }
    }
}
