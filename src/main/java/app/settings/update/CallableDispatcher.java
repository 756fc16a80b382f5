/*
 * Runs one of three actions picked by the kind given at construction, casting the payload to what
 * that action needs. Kind 0 opens the unknown-sources settings screen through
 * UnknownSourcesController. Kind 1 reports the activity as fully drawn. Any other kind treats the
 * payload as a Base64 string and decrypts it with AES-GCM under the key from
 * CompatHelper.getOrCreateTotpKey. Every failure, checked cipher exceptions included, leaves
 * invoke unchanged.
 */
package app.settings.update;

import android.util.Base64;

import app.ui.compat.CompatHelper;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

public final class CallableDispatcher implements functions.ActionCallback {
    public final int kind;
    public final Object payload;

    public CallableDispatcher(int kind, Object obj) {
        this.kind = kind;
        this.payload = obj;
    }

    @Override
    public final Object invoke() {
        try {
            switch (this.kind) {
                case 0:
                    ((UnknownSourcesController) this.payload).openSettings();
                    return kotlin.Unit.INSTANCE;
                case 1:
                    ((android.app.Activity) this.payload).reportFullyDrawn();
                    return null;
                default:
                    // Flag 2 is NO_WRAP. The decoded blob is laid out as a 12-byte nonce followed
                    // by the ciphertext and its 128-bit tag.
                    byte[] decode = Base64.decode((String) this.payload, 2);
                    // A blob of 12 bytes or fewer has no room for data after the nonce, so it is
                    // rejected before any cipher work.
                    if (!(decode.length > 12)) {
                        throw new IllegalArgumentException("blob");
                    }
                    Cipher instance = Cipher.getInstance("AES/GCM/NoPadding");
                    // Mode 2 is DECRYPT_MODE. The nonce is taken from the first 12 bytes of the
                    // blob.
                    instance.init(2, CompatHelper.getOrCreateTotpKey(), new GCMParameterSpec(128, decode, 0, 12));
                    // A wrong key or an altered blob fails the tag check, and doFinal throws to
                    // the caller through sneakyThrow.
                    byte[] doFinal = instance.doFinal(decode, 12, decode.length - 12);
                    kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(doFinal, "doFinal(...)");
                    return doFinal;

            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked cipher exceptions without declaring them on a().
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Type erasure makes this cast a no-op at runtime. The RuntimeException return type lets
        // callers write throw in front of the call.
        throw (T) thrown;
    }

}
