package com.amazon.android.apay.commonlibrary.commonlib.utils

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Build
import com.amazon.android.apay.commonlibrary.interfaces.model.MshopVersionInfo
import java.security.MessageDigest
import java.security.cert.CertificateFactory

@Suppress("DEPRECATION")
/**
 * Utilities for Mshop Signatures verification
 */
object SignatureUtil {

    private const val MSHOP_PKG = "in.amazon.mShop.android.shopping"

    /**
     * SHA 256 Signature public certificate expected from Mshop app
     */
    private const val AMAZON_PUBLIC_SIGNATURE = "2f19adeb284eb36f7f07786152b9a1d14b21653203ad0b04ebbf9c73ab6d7625"

    /**
     * Checks that the package is signed with exactly one certificate and that its
     * SHA-256 hash matches the expected Mshop certificate.
     */
    @JvmStatic
    fun isSignedByMshop(packageInfo: PackageInfo): Boolean {
        // From API 28 signers come from signingInfo; the older signatures field is used below that
        // level.
        val signatures: Array<Signature> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.signingInfo.apkContentsSigners
        } else {
            @Suppress("DEPRECATION")
            packageInfo.signatures
        }

        // A package with more than one signature is not treated as signed by Mshop.
        return signatures.size == 1 && signatureMatches(AMAZON_PUBLIC_SIGNATURE, signatures[0])
    }

    @JvmStatic
    internal fun getMshopVersion(context: Context): MshopVersionInfo {
        val packageInfo: PackageInfo
        return try {
            packageInfo = context.packageManager.getPackageInfo(MSHOP_PKG, 0)
            // A null versionName, or a missing or non-numeric part, gives null for that part while
            // still reporting installed.
            val version = packageInfo.versionName?.split(".")
            MshopVersionInfo(true, version?.getOrNull(0)?.toIntOrNull(), version?.getOrNull(1)?.toIntOrNull()
                , version?.getOrNull(2)?.toIntOrNull(), version?.getOrNull(3)?.toIntOrNull())
        } catch (exception: Exception) {
            MshopVersionInfo(false, 0,0, 0, 0)
        }
    }

    /**
     * Hashes the full DER-encoded X.509 certificate rather than the raw signature bytes.
     */
    private fun computeCertificateHash(result: Signature, algorithmName: String): String? {
        result.toByteArray().inputStream().use {
            val cf = CertificateFactory.getInstance("X.509")
            return cf.generateCertificate(it).run {
                MessageDigest.getInstance(algorithmName)
                .digest(this.encoded).toHexString()
            }
        }
    }

    private fun signatureMatches(expectedSha256: String?, result: Signature): Boolean {
        // Check for the expected certificate hash
        return try {
            val certificateHash = computeCertificateHash(result, "SHA-256")
            // Case-insensitive, so an upper-case hex constant would also match. A certificate that
            // cannot be parsed counts as no match.
            expectedSha256.equals(certificateHash, ignoreCase = true)
        } catch (e: Exception) {
            false
        }
    }

    private fun ByteArray?.toHexString() =
        if (this == null) {
            null
        } else {
            // "%02x" pads each byte to two lowercase digits, e.g. 0x0A becomes "0a", so a 32-byte
            // SHA-256 digest gives 64 characters.
            this.joinToString(separator = "") { "%02x".format(it) }
        }
}
