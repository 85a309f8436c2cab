package com.miriza.aero_client

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.security.MessageDigest

/**
 * Checks that the installed package is signed with the release certificate.
 */
object IntegrityGuard {
    /**
     * Lower-case SHA-256 hex of the release signing certificate. The release value is not part of
     * this repository, so it stays empty and quickCheck fails on every build made from it.
     */
    private const val RELEASE_CERT_SHA256 = ""

    @JvmStatic
    fun quickCheck(context: Context): Boolean {
        val actual = actualSignatureHashFull(context)
        return actual.isNotEmpty() && actual == RELEASE_CERT_SHA256
    }

    /** Lower-case SHA-256 hex of the installed package's signing certificate, "" when there is none. */
    @JvmStatic
    fun actualSignatureHashFull(context: Context): String {
        return try {
            val modern = Build.VERSION.SDK_INT >= 28
            @Suppress("DEPRECATION")
            val info = context.packageManager.getPackageInfo(
                context.packageName,
                if (modern) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES,
            )
            @Suppress("DEPRECATION")
            val signers = if (modern) info.signingInfo?.apkContentsSigners else info.signatures
            val certificate = signers?.firstOrNull() ?: return ""
            MessageDigest.getInstance("SHA-256").digest(certificate.toByteArray())
                .joinToString("") { "%02x".format(it) }
        } catch (_: Exception) {
            ""
        }
    }
}
