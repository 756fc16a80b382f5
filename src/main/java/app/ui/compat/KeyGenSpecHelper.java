package app.ui.compat;

import android.security.keystore.KeyGenParameterSpec;

public final class KeyGenSpecHelper {
    private KeyGenSpecHelper() {
    }

    /** Asks for a StrongBox-backed key (API 28). */
    public static void applyStrongBox(KeyGenParameterSpec.Builder builder) {
        builder.setIsStrongBoxBacked(true);
    }

    /** A permission's short name, the part after its last dot. */
    public static String permissionName(String permission) {
        return permission.substring(permission.lastIndexOf('.') + 1);
    }
}
