// Stand-in for androidx.biometric.BiometricPrompt, the device's biometric sign-in. Its package is
// an Android AAR that Maven puts on no class path, so this holds only what Credential.kt uses: a
// CryptoObject wrapping the Signature that a prompt would unlock. No prompt is shown.
package androidx.biometric

import java.security.Signature

class BiometricPrompt {
    /**
     * This CryptoObject takes only a Signature, while the androidx one can also wrap a Cipher or a
     * Mac.
     */
    class CryptoObject(val signature: Signature)
}
