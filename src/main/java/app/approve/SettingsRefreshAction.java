/*
 * Callback that calls refreshInfo(false) on SettingsActivity; both action values take the same
 * path, so the result does not depend on action.
 */
package app.approve;

import kotlin.Unit;
import functions.ActionCallback;
import ru.zenrimex.auth.SettingsActivity;

public final class SettingsRefreshAction implements ActionCallback {
    public final SettingsActivity activity;
    public final int action;

    public SettingsRefreshAction(SettingsActivity settingsActivity, int action) {
        this.action = action;
        this.activity = settingsActivity;
    }

    @Override
    public final Object invoke() {
        SettingsActivity settingsActivity = this.activity;
        switch (this.action) {
            case 0:
                settingsActivity.refreshInfo(false);
                break;
            default:
                settingsActivity.refreshInfo(false);
                break;
        }
        return Unit.INSTANCE;
    }
}
