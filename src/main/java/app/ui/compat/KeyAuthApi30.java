package app.ui.compat;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

public final class KeyAuthApi30 {
    private KeyAuthApi30() {
    }

    /** API 30 form of the 15-second window after a strong biometric or the device credential. */
    public static void setAuthParameters(KeyGenParameterSpec.Builder builder) {
        builder.setUserAuthenticationParameters(15,
                KeyProperties.AUTH_BIOMETRIC_STRONG | KeyProperties.AUTH_DEVICE_CREDENTIAL);
    }
}
