/*
 * Saves a switch flip from the settings screen. Unless a save is already running, it marks the
 * activity busy, refreshes its info with false and starts saveCode with the new checked state.
 */
package app.approve;

import android.widget.CompoundButton;

import androidx.lifecycle.LifecycleOwnerKt;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlin.coroutines.EmptyCoroutineContext;
import ru.zenrimex.auth.SettingsActivity;

public final class CodeToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final SettingsActivity activity;

    public CodeToggleListener(SettingsActivity settingsActivity) {
        this.activity = settingsActivity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        SettingsActivity settingsActivity = this.activity;
        // While a save is in progress, further toggles are ignored.
        if (settingsActivity.busy) {
            return;
        }
        settingsActivity.busy = true;
        // Refresh the UI before the coroutine starts.
        settingsActivity.refreshInfo(false);
        // The save runs in the activity's lifecycle scope, so it is cancelled with the activity.
        // isChecked is captured here as the value saveCode writes.
        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(settingsActivity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, c) -> SaveCodeCoroutineKt.saveCode(settingsActivity, isChecked, c));
    }
}
