/*
 * Tests the app's update install path against a local update server. setUp writes 40,000 seeded
 * random bytes as app.apk into a temp folder that the Harness serves, opens the settings screen,
 * and tells Robolectric's package manager which archive info (package, version code 2, one signer)
 * the cached update.apk reports. Each test puts an UpdateInfo on the controller and presses the
 * first update button through install(). The tests then check three things: how the installer's
 * result broadcasts are handled, that a download whose size, SHA-256 or signer hash differs is
 * rejected, and that the system settings page opens when install permission is missing.
 */
package ru.zenrimex.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.approve.AuthPrefs;
import app.ui.compat.CompatHelper;
import app.update.UpdateInfo;

/** Update install: download from the update stand-in, the checks on it, PackageInstaller. */
@RunWith(RobolectricTestRunner.class)
public class UpdateInstallTest {
    private final byte[] apk = new byte[40_000];
    private final Signature signer = new Signature(new byte[] {1, 2, 3, 4});
    private SettingsActivity settings;

    @Before
    public void setUp() throws Exception {
        // Seed 7 makes the bytes, and so their SHA-256, the same on every run.
        new Random(7).nextBytes(apk);
        Path folder = Files.createTempDirectory("update");
        Files.write(folder.resolve("app.apk"), apk);
        Harness.start(folder);
        settings = SettingsScreenTest.settings();
        PackageInfo archive = new PackageInfo();
        archive.packageName = "ru.zenrimex.auth";
        archive.setLongVersionCode(2);
        archive.signingInfo = new SigningInfo();
        // The archive's only signing certificate is these four bytes, and the expected signer the
        // tests pass is the hex SHA-256 of the same bytes.
        shadowOf(archive.signingInfo).setSignatures(new Signature[] {signer});
        shadowOf(settings.getPackageManager())
                .setPackageArchiveInfo(new File(settings.getCacheDir(), "update.apk").getPath(), archive);
    }

    private UpdateInfo info(long size, String sha256, String signerHex) {
        // Only size, hash and signer vary between callers; the other arguments stay fixed.
        return new UpdateInfo(2, "1.1", sha256, size, signerHex);
    }

    private String hex(byte[] data) throws Exception {
        return CompatHelper.Companion.toHexString(MessageDigest.getInstance("SHA-256").digest(data));
    }

    /** Offers the update and presses its button; returns the button. */
    private TextView install(UpdateInfo info) {
        settings.updateController.update = info;
        settings.refreshInfo(false);
        ViewGroup buttons = settings.findViewById(R.id.update_buttons);
        // The first child of update_buttons is taken to be the install button; the first test
        // checks its label.
        TextView button = (TextView) buttons.getChildAt(0);
        button.performClick();
        return button;
    }

    @Test
    public void installsACheckedDownloadAndStoresTheInstallerFailure() throws Exception {
        // With the install right granted, pressing the button goes on to download instead of
        // opening the system page, as in the last test.
        shadowOf(settings.getPackageManager()).setCanRequestPackageInstalls(true);
        // A stale failure is seeded so that the check below can show that pressing install removes
        // it.
        AuthPrefs.prefs(settings).edit().putInt("install_failure", 3).apply();
        TextView button = install(info(apk.length, hex(apk), hex(signer.toByteArray())));
        assertEquals(settings.getString(R.string.update_install), button.getText().toString());
        assertFalse(AuthPrefs.prefs(settings).contains("install_failure"));
        // The download and its checks run off the test thread, and errorMessage becoming non-null
        // marks their end. On success the row then shows the installing text rather than an error.
        Harness.waitFor(() -> settings.updateController.errorMessage != null);
        assertEquals(settings.getString(R.string.unknown_sources_update_installing),
                SettingsScreenTest.row(settings, R.id.app_section, R.string.app_update_failure));

        // the installer's answers, as the platform sends them to the session's result intent
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // A pending-user-action status carries the platform's confirm intent, and the app is
        // expected to start that intent (checked two steps below).
        settings.sendBroadcast(result(PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm));
        Harness.waitFor(() -> shadowOf(settings.getApplication()).peekNextStartedActivity() != null);
        assertEquals(confirm.getAction(), shadowOf(settings.getApplication()).getNextStartedActivity().getAction());
        // A conflict failure must be stored under install_failure and must then appear in the
        // failure row once the screen is refreshed.
        settings.sendBroadcast(result(PackageInstaller.STATUS_FAILURE_CONFLICT));
        Harness.waitFor(() -> AuthPrefs.prefs(settings).contains("install_failure"));
        settings.refreshInfo(false);
        assertEquals(settings.getString(R.string.install_failure_conflict),
                SettingsScreenTest.row(settings, R.id.app_section, R.string.app_update_failure));
    }

    private Intent result(int status) {
        // Addressed to the app's own package so that its receiver for this action gets the status
        // extra.
        return new Intent("ru.zenrimex.auth.INSTALL_RESULT").setPackage("ru.zenrimex.auth")
                .putExtra(PackageInstaller.EXTRA_STATUS, status);
    }

    @Test
    public void aDownloadThatFailsItsChecksIsNotInstalled() throws Exception {
        shadowOf(settings.getPackageManager()).setCanRequestPackageInstalls(true);
        String sha = hex(apk);
        String signed = hex(signer.toByteArray());
        // Each case breaks one check: the size is one byte short, the hash is that of a one-byte
        // array, or the signer hash is that of a one-byte array.
        UpdateInfo[] wrong = {info(apk.length - 1, sha, signed), info(apk.length, hex(new byte[1]), signed),
                info(apk.length, sha, hex(new byte[1]))};
        for (UpdateInfo info : wrong) {
            // Cleared so that the wait below sees this pass's error, not the one left by the
            // previous pass.
            settings.updateController.errorMessage = null;
            install(info);
            Harness.waitFor(() -> settings.updateController.errorMessage != null);
            assertEquals(settings.getString(R.string.unknown_sources_update_error), settings.updateController.errorMessage);
            // A download that fails a check must be deleted from the cache.
            assertFalse(new File(settings.getCacheDir(), "update.apk").exists());
        }
        // None of the three bad downloads may open an installer session.
        assertTrue(settings.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }

    @Test
    public void withoutTheRightToInstallTheSystemPageOpens() throws Exception {
        // Unlike the other tests, this one does not call setCanRequestPackageInstalls(true), so
        // the app must send the user to MANAGE_UNKNOWN_APP_SOURCES and leave granted false.
        install(info(apk.length, hex(apk), hex(signer.toByteArray())));
        Intent page = shadowOf(settings).getNextStartedActivity();
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", page.getAction());
        assertFalse(settings.updateController.granted);
    }
}
