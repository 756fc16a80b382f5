/*
 * Runs a block of work only after the platform BiometricPrompt succeeds. signedJson suspends until
 * the prompt reports success (true) or an error (false), then runs the block on
 * Dispatchers.Default and casts its result unchecked to the caller's type. Cancelling the calling
 * coroutine cancels the prompt through the CancelToken's CancellationSignal.
 */
package app.ui.compat

import android.app.Activity
import android.hardware.biometrics.BiometricManager.Authenticators
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal
import app.cancel.CancelToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume

typealias AuthGate = Gate

/** Runs keystore work behind the platform's biometric or device-credential prompt. */
class Gate(private val activity: Activity) {

    /**
     * Shows the prompt; after success runs [block] off the main thread and returns its result.
     * Null when the prompt is cancelled or fails, or when [block] throws.
     */
    @Suppress("UNCHECKED_CAST", "DEPRECATION")
    suspend fun <T> signedJson(title: String, subtitle: String?, block: () -> Any?): T? {
        val passed = suspendCancellableCoroutine { cont ->
            val token = CancelToken()
            token.signal = CancellationSignal()
            cont.invokeOnCancellation { token.cancel() }
            val builder = BiometricPrompt.Builder(activity).setTitle(title)
            if (subtitle != null) builder.setSubtitle(subtitle)
            // From API 30 the prompt accepts a strong biometric or the device credential. Below
            // that, the deprecated setDeviceCredentialAllowed(true) lets the PIN, pattern or
            // password be used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                builder.setAllowedAuthenticators(Authenticators.BIOMETRIC_STRONG or Authenticators.DEVICE_CREDENTIAL)
            } else {
                builder.setDeviceCredentialAllowed(true)
            }
            builder.build().authenticate(
                token.signal,
                activity.mainExecutor,
                object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                        // The isActive checks stop a late callback, arriving after cancellation or
                        // after a first result, from resuming twice, which would throw.
                        if (cont.isActive) cont.resume(true)
                    }

                    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                        if (cont.isActive) cont.resume(false)
                    }
                },
            )
        }
        if (!passed) return null
        // runCatching turns any exception from the block into null, the same null a failed prompt
        // gives, so callers cannot tell the two apart.
        return withContext(Dispatchers.Default) { runCatching { block() }.getOrNull() } as T?
    }
}
