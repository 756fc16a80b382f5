/*
 * Opens the private "auth" shared preference file and reads two flags from it, "bound" and
 * "blocked", each false when its key has never been written.
 */
package app.approve;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public abstract class AuthPrefs {
    /**
     * Holds three key names for the same "auth" preferences.
     */
    public static final List prefKeys = CollectionsKt.listOf(new String[]{"totp", "snapshot", "login"});

    /**
     * Mode 0 is Context.MODE_PRIVATE, so only this app can read the file.
     */
    public static final SharedPreferences prefs(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("auth", 0);
        Intrinsics.checkNotNullExpressionValue(sharedPreferences, "getSharedPreferences(...)");
        return sharedPreferences;
    }

    public static final boolean isBound(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return prefs(context).getBoolean("bound", false);
    }

    public static final boolean isBlocked(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return prefs(context).getBoolean("blocked", false);
    }
}
