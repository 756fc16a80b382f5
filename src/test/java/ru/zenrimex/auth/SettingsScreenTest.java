/*
 * Drives SettingsActivity under Robolectric and checks its app, device and permissions sections,
 * read back as "label=value" strings through rows, row and labels. settings() waits for the update
 * check so the rows are final. Tests then change UpdateController fields, prefs, keystore levels
 * or install permission and call refreshInfo(false) to redraw. Key and code tests first link
 * through Harness.boundMain. They then compare the fingerprint row with a SHA-256 of the device
 * public key (assertKeyRows), or decrypt code_blob with the TOTP key (open) and match it to the
 * server's secret.
 */
package ru.zenrimex.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.approve.AuthPrefs;
import app.ui.compat.CompatHelper;
import app.update.UpdateInfo;
import standin.AndroidKeyStoreProvider;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    @Before
    public void setUp() throws Exception {
        Harness.start();
    }

    /**
     * Every test starts here. It waits until the screen's update check has finished, so the rows
     * read afterwards no longer change because of it.
     */
    static SettingsActivity settings() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Harness.waitFor(() -> settings.updateController.updateChecked);
        return settings;
    }

    /** The rows of a section as "label=value". */
    static List<String> rows(SettingsActivity settings, int section) {
        List<String> rows = new ArrayList<>();
        ViewGroup group = settings.findViewById(section);
        for (int i = 0; i < group.getChildCount(); i++) {
            View row = group.getChildAt(i);
            // Children without a row_label view are skipped, so only label/value rows are listed.
            if (row.findViewById(R.id.row_label) != null) {
                rows.add(((TextView) row.findViewById(R.id.row_label)).getText() + "="
                        + ((TextView) row.findViewById(R.id.row_value)).getText());
            }
        }
        return rows;
    }

    static String row(SettingsActivity settings, int section, int label) {
        for (String row : rows(settings, section)) {
            // Matching on the label plus '=' avoids a longer label that begins with the same text.
            // The value is everything after the first '='. The method returns null when no row
            // matches, which lets callers wait for a row to appear.
            if (row.startsWith(settings.getString(label) + "=")) {
                return row.substring(row.indexOf('=') + 1);
            }
        }
        return null;
    }

    @Test
    public void updateCheckOnFirstResumeEndsWithoutUpdateInformation() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();
        Harness.waitFor(() -> settings.updateController.updateChecked);
        // The first resume runs one check, and it ends showing update_no_info.
        assertEquals(settings.getString(R.string.update_no_info), row(settings, R.id.app_section, R.string.status_title));
        // A further pause and resume must not leave another check pending.
        controller.pause().resume();
        assertFalse(settings.updateController.pending);
    }

    @Test
    public void appSectionShowsVersionStatusAndFailure() {
        SettingsActivity settings = settings();
        assertEquals(List.of("Version=1.0", "Version code=1", "Update host=update.example",
                "Status=" + settings.getString(R.string.update_no_info)), rows(settings, R.id.app_section));
        // Version code 2 is above the installed 1, so the status is update_available with its name
        // 1.1. Equal code 1 gives update_none, and updateChecked false gives update_checking.
        settings.updateController.update = new UpdateInfo(2, "1.1", "", 1, "");
        settings.refreshInfo(false);
        assertEquals(settings.getString(R.string.update_available, "1.1"),
                row(settings, R.id.app_section, R.string.status_title));
        settings.updateController.update = new UpdateInfo(1, "1.0", "", 1, "");
        settings.refreshInfo(false);
        assertEquals(settings.getString(R.string.update_none), row(settings, R.id.app_section, R.string.status_title));
        settings.updateController.updateChecked = false;
        settings.refreshInfo(false);
        assertEquals(settings.getString(R.string.update_checking),
                row(settings, R.id.app_section, R.string.status_title));

        // errorMessage is set first to show that a stored install_failure wins over it. Codes 3, 5
        // or 7, and 6 map to their own texts, and 4 uses the generic text with the number.
        // errorMessage appears only once install_failure is removed.
        settings.updateController.errorMessage = "controller";
        int[][] failures = {{3, R.string.install_failure_aborted}, {5, R.string.install_failure_conflict},
                {7, R.string.install_failure_conflict}, {6, R.string.install_failure_storage}};
        for (int[] failure : failures) {
            AuthPrefs.prefs(settings).edit().putInt("install_failure", failure[0]).apply();
            settings.refreshInfo(false);
            assertEquals(settings.getString(failure[1]), row(settings, R.id.app_section, R.string.app_update_failure));
        }
        AuthPrefs.prefs(settings).edit().putInt("install_failure", 4).apply();
        settings.refreshInfo(false);
        assertEquals(settings.getString(R.string.install_failure_code, 4),
                row(settings, R.id.app_section, R.string.app_update_failure));
        AuthPrefs.prefs(settings).edit().remove("install_failure").apply();
        settings.refreshInfo(false);
        assertEquals("controller", row(settings, R.id.app_section, R.string.app_update_failure));

        // Blocked replaces the status and cuts the device section down to one Status row.
        AuthPrefs.prefs(settings).edit().putBoolean("blocked", true).apply();
        settings.refreshInfo(false);
        assertEquals(settings.getString(R.string.status_blocked), row(settings, R.id.app_section, R.string.status_title));
        assertEquals(List.of("Status=" + settings.getString(R.string.status_blocked)),
                rows(settings, R.id.device_section));
    }

    @Test
    public void allowInstallsButtonOpensTheSystemPage() {
        SettingsActivity settings = settings();
        ViewGroup buttons = settings.findViewById(R.id.update_buttons);
        // The allow-installs button is present because Harness.start denied package installs.
        TextView allow = (TextView) buttons.getChildAt(0);
        assertEquals(settings.getString(R.string.allow_installs), allow.getText().toString());
        allow.performClick();
        Intent page = shadowOf(settings).getNextStartedActivity();
        // The button opens the system page for unknown sources, scoped to this package.
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", page.getAction());
        assertEquals("package:ru.zenrimex.auth", page.getDataString());

        // Once installs are allowed, the refresh removes the button entirely.
        shadowOf(settings.getPackageManager()).setCanRequestPackageInstalls(true);
        settings.refreshInfo(false);
        assertEquals(0, buttons.getChildCount());
    }

    @Test
    public void deviceSectionShowsPropertiesAndKeyRows() throws Exception {
        SettingsActivity settings = settings();
        // Nine rows in fixed order. Before any bind there is no device key, so the key state reads
        // undef.
        assertEquals(List.of("Manufacturer", "Model", "Device", "Product", "OS", "SDK", "ABI", "CPU cores", "Key"),
                labels(rows(settings, R.id.device_section)));
        assertEquals("35", row(settings, R.id.device_section, R.string.device_sdk));
        assertEquals(settings.getString(R.string.diagnostics_value_keystore_undef),
                row(settings, R.id.device_section, R.string.diagnostics_title_key_state));

        // Binding creates the device key, which reports the software level by default.
        Harness.boundMain();
        assertKeyRows(R.string.diagnostics_value_keystore_software);
        // The reported level changes without rebinding. After strongBox is set, a second boundMain
        // makes a new device key, and that key reports msk.
        AndroidKeyStoreProvider.securityLevel = KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT;
        assertKeyRows(R.string.diagnostics_value_pmk);
        AndroidKeyStoreProvider.strongBox = true;
        Harness.boundMain();
        assertKeyRows(R.string.diagnostics_value_msk);
    }

    /** The fingerprint row (first 16 Base64 characters in groups of four) and the key's level. */
    static void assertKeyRows(int level) throws Exception {
        // Opens a new screen each time, so the rows reflect the key's current state.
        SettingsActivity settings = settings();
        int print = R.string.diagnostics_title_public_key_fingerprint;
        // The fingerprint row is filled in after the screen appears, so the test waits for it.
        Harness.waitFor(() -> row(settings, R.id.device_section, print) != null);
        assertEquals(settings.getString(level), row(settings, R.id.device_section, R.string.diagnostics_title_key_state));
        // SHA-256 gives 32 bytes, which is 44 Base64 characters. Only the first 16 are shown, so
        // "ABCDEFGHIJKLMNOP…" must read "ABCD EFGH IJKL MNOP".
        String hash = Base64.encodeToString(MessageDigest.getInstance("SHA-256")
                .digest(CompatHelper.getPublicKeyBytes("zenrimex-go-device")), Base64.NO_WRAP);
        assertEquals(hash.substring(0, 4) + " " + hash.substring(4, 8) + " " + hash.substring(8, 12) + " "
                + hash.substring(12, 16), row(settings, R.id.device_section, print));
    }

    @Test
    public void permissionsSectionListsRequestedPermissions() {
        SettingsActivity settings = settings();
        // Five requested permissions in order, with Biometrics listed twice. Install packages
        // starts not granted because Harness.start denied it.
        assertEquals(List.of("Internet=granted", "Install packages=not granted", "Biometrics=granted",
                "Biometrics=granted", "Internal broadcasts=granted"), rows(settings, R.id.permissions_section));
        shadowOf(settings.getPackageManager()).setCanRequestPackageInstalls(true);
        settings.refreshInfo(false);
        // Index 1 is the Install packages row.
        assertEquals("Install packages=granted", rows(settings, R.id.permissions_section).get(1));
    }

    @Test
    public void codeToggleSealsANewSecretAndRemovesIt() throws Exception {
        Harness.boundMain();
        SettingsActivity settings = settings();
        CompoundButton toggle = settings.findViewById(R.id.code_toggle);
        assertFalse(toggle.isChecked());
        // Checking the toggle starts the task at once, so busy is true before the prompt.
        toggle.setChecked(true);
        assertTrue(settings.busy);
        // The toggle is looked up again and must be disabled while busy. Unchecking it now does
        // not stop the task, which still ends with the toggle checked.
        CompoundButton during = settings.findViewById(R.id.code_toggle);
        assertFalse(during.isEnabled());
        during.setChecked(false);
        Harness.answerPrompt(true);
        Harness.waitFor(() -> !settings.busy);
        // The blob must decrypt to exactly the server's secret. That secret is 40 hex characters,
        // so 20 bytes.
        String blob = AuthPrefs.prefs(settings).getString("code_blob", null);
        String secret = StandIns.auth.phones.values().iterator().next().secret;
        assertEquals(40, secret.length());
        assertEquals(secret, CompatHelper.Companion.toHexString(open(blob)));
        assertTrue(((CompoundButton) settings.findViewById(R.id.code_toggle)).isChecked());

        ((CompoundButton) settings.findViewById(R.id.code_toggle)).setChecked(false);
        // Unchecking prompts again, then deletes the local blob and clears the server secret to an
        // empty string.
        Harness.answerPrompt(true);
        Harness.waitFor(() -> !settings.busy);
        assertNull(AuthPrefs.prefs(settings).getString("code_blob", null));
        assertEquals("", StandIns.auth.phones.values().iterator().next().secret);
    }

    @Test
    public void codeToggleFailureShowsTheReason() {
        Harness.boundMain();
        // The server forgets the phone, so saving a secret fails with the unauthorized reply.
        StandIns.auth.phones.clear();
        SettingsActivity settings = settings();
        ((CompoundButton) settings.findViewById(R.id.code_toggle)).setChecked(true);
        Harness.answerPrompt(true);
        Harness.waitFor(() -> !settings.busy);
        // The message joins the save-failed text and the reply text with ". ". The toggle falls
        // back to unchecked and no blob is left.
        assertEquals(settings.getString(R.string.code_save_failed) + ". " + settings.getString(R.string.reply_unauthorized),
                row(settings, R.id.device_section, R.string.device_message));
        assertNull(AuthPrefs.prefs(settings).getString("code_blob", null));
        assertFalse(((CompoundButton) settings.findViewById(R.id.code_toggle)).isChecked());
    }

    @Test
    public void unlinkButtonUnlinksAndRefreshesAndCloseFinishes() {
        Harness.boundMain();
        SettingsActivity settings = settings();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.linked_part).getVisibility());
        settings.findViewById(R.id.unlink_button).performClick();
        // Reuses the main screen's dialog helper; button 0 confirms.
        MainScreenTest.buttons(org.robolectric.shadows.ShadowDialog.getLatestDialog())[0].performClick();
        Harness.answerPrompt(true);
        Harness.waitFor(() -> AuthPrefs.isBlocked(settings));
        // The hidden linked part is awaited apart from the blocked flag, since the two need not
        // appear on the same looper pass.
        Harness.waitFor(() -> settings.findViewById(R.id.linked_part).getVisibility() == View.GONE);
        assertTrue(StandIns.auth.phones.isEmpty());
        assertEquals(settings.getString(R.string.status_blocked), row(settings, R.id.app_section, R.string.status_title));

        settings.findViewById(R.id.close_button).performClick();
        assertTrue(settings.isFinishing());
    }

    /**
     * Keeps the text before the first '=' of each row.
     */
    static List<String> labels(List<String> rows) {
        List<String> labels = new ArrayList<>();
        for (String row : rows) {
            labels.add(row.substring(0, row.indexOf('=')));
        }
        return labels;
    }

    /** Opens a stored code blob with the TOTP key: 12-byte IV, then the sealed secret. */
    static byte[] open(String blob) throws Exception {
        // After decoding, bytes 0 to 11 are the GCM IV, and the rest is the ciphertext followed by
        // its 128-bit tag.
        byte[] data = Base64.decode(blob, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, CompatHelper.getOrCreateTotpKey(), new GCMParameterSpec(128, data, 0, 12));
        // doFinal checks the tag, so an altered blob, or one sealed under another key, throws
        // instead of returning bytes.
        return cipher.doFinal(data, 12, data.length - 12);
    }
}
