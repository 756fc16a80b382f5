/*
 * Click handler for SettingsActivity: action 0 closes the screen, and any other value opens the
 * unlink dialog for the activity's gate.
 */
package app.approve;

import android.view.View;

import app.ui.compat.Gate;
import app.ui.Closeables;
import kotlin.jvm.internal.Intrinsics;
import ru.zenrimex.auth.SettingsActivity;

public final class SettingsClickListener implements View.OnClickListener {
    public final SettingsActivity activity;
    public final int action;

    public SettingsClickListener(SettingsActivity settingsActivity, int action) {
        this.action = action;
        this.activity = settingsActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                this.activity.finish();
                break;
            default:
                SettingsActivity settingsActivity = this.activity;
                Gate gate = settingsActivity.gate;
                // gate must be initialized before a click reaches here; otherwise the
                // uninitialized-property error is thrown.
                if (gate == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("gate");
                    throw null;
                }
                // After unlinking, SettingsRefreshAction calls refreshInfo(false) on this
                // activity.
                Closeables.showUnlinkDialog(settingsActivity, gate, new SettingsRefreshAction(settingsActivity, 1));
                break;
        }
    }
}
