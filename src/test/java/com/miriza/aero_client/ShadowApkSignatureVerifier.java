package com.miriza.aero_client;

import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningDetails;
import android.content.pm.SigningInfo;
import android.content.pm.parsing.result.ParseInput;
import android.content.pm.parsing.result.ParseResult;
import android.util.ArraySet;
import android.util.apk.ApkSignatureVerifier;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

/**
 * The JVM can't run Android's APK signature verifier (it maps files through classes of Android's
 * own runtime). This one reports the signer a test gave an archive, as the verifier reports a
 * signed APK, and no signer for any other archive. With RealSigningInfo, the signers then reach
 * PackageInfo.signingInfo as on a device.
 */
@Implements(value = ApkSignatureVerifier.class, isInAndroidSdk = false)
public class ShadowApkSignatureVerifier {
    static final Map<String, Signature> signers = new HashMap<>();

    static SigningDetails signedBy(Signature signer) {
        return new SigningDetails(new Signature[] {signer}, SigningDetails.SignatureSchemeVersion.SIGNING_BLOCK_V3,
                new ArraySet<>(), null);
    }

    /** Leaves SigningInfo to Android's own code, in place of Robolectric's default shadow. */
    @Implements(value = SigningInfo.class, minSdk = 28)
    public static class RealSigningInfo {
    }

    @Implementation
    protected static ParseResult<SigningDetails> verify(ParseInput input, String apkPath, int minSignatureSchemeVersion) {
        Signature signer = signers.get(apkPath);
        if (signer == null) {
            return input.error(PackageManager.INSTALL_PARSE_FAILED_NO_CERTIFICATES, "No signature in " + apkPath);
        }
        return input.success(signedBy(signer));
    }

    @Implementation
    protected static ParseResult<SigningDetails> unsafeGetCertsWithoutVerification(ParseInput input, String apkPath, int minSignatureSchemeVersion) {
        return verify(input, apkPath, minSignatureSchemeVersion);
    }
}
