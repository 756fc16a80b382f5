/*
 * Callback that goes ahead with an update install once the app may install packages; otherwise it
 * sends the user to the system setting through UnknownSourcesController.openSettings. When
 * installs are allowed, it records the grant, clears the stored error and the saved
 * install_failure entry, refreshes the screen through the host callback, and then starts
 * UpdateFlow.
 */
package app.settings.update;

import android.content.SharedPreferences;

import androidx.lifecycle.LifecycleOwnerKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

import app.approve.AuthPrefs;


import ru.zenrimex.auth.SettingsActivity;

import app.update.UpdateInfo;

public final class UnknownSourcesTask implements functions.ActionCallback {
    public final UnknownSourcesController controller;
    public final UpdateInfo update;

    public UnknownSourcesTask(UnknownSourcesController unknownSourcesController, UpdateInfo updateInfo) {
        this.controller = unknownSourcesController;
        this.update = updateInfo;
    }

    @Override
    public final Object invoke() {
        UnknownSourcesController unknownSourcesController = this.controller;
        SettingsActivity activity = unknownSourcesController.activity;
        if (activity.getPackageManager().canRequestPackageInstalls()) {
            unknownSourcesController.granted = true;
            unknownSourcesController.errorMessage = null;
            SharedPreferences prefs = AuthPrefs.prefs(activity);
            SharedPreferences.Editor edit = prefs.edit();
            edit.remove("install_failure");
            // apply writes the removal asynchronously.
            edit.apply();
            // Runs after granted and errorMessage are updated, so the refresh shows the new state.
            unknownSourcesController.host.invoke();
            // The coroutine runs on the activity's lifecycle scope and is cancelled if the
            // activity is destroyed.
            BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(activity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, c) -> new UpdateFlow(unknownSourcesController, update).run(c));
        } else {
            unknownSourcesController.openSettings();
        }
        return kotlin.Unit.INSTANCE;
    }
}
