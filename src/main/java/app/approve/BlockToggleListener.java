package app.approve;

import android.widget.CompoundButton;

import androidx.lifecycle.LifecycleOwnerKt;

import concurrent.Launcher;
import ru.zenrimex.auth.SettingsActivity;

public final class BlockToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final SettingsActivity activity;

    public BlockToggleListener(SettingsActivity settingsActivity) {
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
        settingsActivity.updateUi(false);
        Launcher.launch(LifecycleOwnerKt.getLifecycleScope(settingsActivity), null, new SaveCodeCoroutine(isChecked, settingsActivity, null), 3);
    }
}
