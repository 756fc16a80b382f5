package app.settings.update;

import android.content.SharedPreferences;

import androidx.lifecycle.N_2;

import app.approve.AuthPrefs;

import java.util.List;

import ru.zenrimex.auth.SettingsActivity;

import app.update.UpdateInfo;

public final class UnknownSourcesTask implements j0.a_2 {
    public final UnknownSourcesController controller;
    public final UpdateInfo callback;

    public UnknownSourcesTask(UnknownSourcesController unknownSourcesController, UpdateInfo updateInfo) {
        this.controller = unknownSourcesController;
        this.callback = updateInfo;
    }

    @Override
    public final Object a() {
        UnknownSourcesController unknownSourcesController = this.controller;
        SettingsActivity activity = unknownSourcesController.activity;
        // canRequestPackageInstalls needs API 26. When allowed, the stored install_failure is
        // cleared, the host is refreshed and UpdateFlow is launched. Otherwise the settings screen
        // opens so the user can allow installs.
        if (activity.getPackageManager().canRequestPackageInstalls()) {
            unknownSourcesController.granted = true;
            unknownSourcesController.errorMessage = null;
            List list = AuthPrefs.prefKeys;
            SharedPreferences prefs = AuthPrefs.prefs(activity);
            SharedPreferences.Editor edit = prefs.edit();
            edit.remove("install_failure");
            // apply() writes in the background, and the in-memory prefs change at once.
            edit.apply();
            unknownSourcesController.host.refresh();
            r0.s_2.g(N_2.e(activity), null, new UpdateFlow(unknownSourcesController, callback, null), 3);
        } else {
            unknownSourcesController.openSettings();
        }
        return Z.f_2.c;
    }
}
