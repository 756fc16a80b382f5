/*
 * Starts the app the way a launcher would. It asks the package manager which activity answers MAIN
 * with the LAUNCHER category for ru.zenrimex.auth and builds that activity through setup. It then
 * checks that the key views exist and that the status label shows the unlinked text. Next it
 * builds SettingsActivity, drains the main looper, checks that each settings section exists and
 * that the app section holds four children.
 */
package ru.zenrimex.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import standin.StandIns;

/** The app starts: the manifest's launcher opens the main screen, and settings open too. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherAndSettingsScreensOpenWithTheirViews() throws Exception {
        StandIns.start(Paths.get("stubs/update"));
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("ru.zenrimex.auth");
        // get(0) throws, failing the test, when no activity in the manifest answers the launcher
        // intent.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0).get(0);
        // The class comes from the resolved manifest entry, not a fixed class, so the test opens
        // whatever the manifest names as launcher.
        Class<? extends Activity> start = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        Activity main = Robolectric.buildActivity(start).setup().get();
        for (int id : new int[] {R.id.committee_label, R.id.user_label, R.id.initial_progress, R.id.login_input,
                R.id.code_input, R.id.fireworks, R.id.hint, R.id.hint_container, R.id.fireworks_trigger}) {
            assertNotNull(main.findViewById(id));
        }
        assertEquals(main.getString(R.string.main_status_unlinked),
                ((android.widget.TextView) main.findViewById(R.id.committee_label)).getText().toString());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Idling runs any work posted to the main looper during setup before the views are
        // checked.
        ShadowLooper.idleMainLooper();
        for (int id : new int[] {R.id.close_button, R.id.unlink_button, R.id.linked_part, R.id.app_section,
                R.id.update_buttons, R.id.device_section, R.id.permissions_section, R.id.settings_scroll}) {
            assertNotNull(settings.findViewById(id));
        }
        assertEquals(4, ((android.view.ViewGroup) settings.findViewById(R.id.app_section)).getChildCount());
    }
}
