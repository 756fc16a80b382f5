package ui;

import android.app.Activity;

/** The screen whose window is kept secure (FLAG_SECURE is set by the activity itself). */
public final class ScreenSecurityHelper {
    public final Activity activity;

    public ScreenSecurityHelper(Activity activity) {
        this.activity = activity;
    }
}
