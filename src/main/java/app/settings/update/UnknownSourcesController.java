/*
 * Holds the settings screen's install state (permission flags, pending update and error text)
 * along with its activity and a refresh callback. It also opens the system page where the user
 * allows this app to install packages. The package: URI opens that page for this app rather than
 * for a list of apps.
 */
package app.settings.update;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.approve.SettingsRefreshAction;

import ru.zenrimex.auth.SettingsActivity;

import app.update.UpdateInfo;

public final class UnknownSourcesController {
    public boolean pending;
    public boolean updateChecked;
    public boolean granted;
    public UpdateInfo update;
    public String errorMessage;
    public final SettingsActivity activity;
    public final SettingsRefreshAction host;

    public UnknownSourcesController(SettingsActivity activity, SettingsRefreshAction host) {
        this.activity = activity;
        this.host = host;
    }

    public final void openSettings() {
        Context context = this.activity;
        Uri fromParts = Uri.parse("package:" + context.getPackageName());
        context.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", fromParts));
    }
}
