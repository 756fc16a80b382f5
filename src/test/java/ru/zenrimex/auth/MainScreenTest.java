/*
 * Drives MainActivity under Robolectric through its bind, confirm, show-code, unlink and settings
 * buttons, as a user would. Each test clicks a button, plays the biometric prompt with
 * Harness.answerPrompt, waits for busy to clear, then checks the user_label text, AuthPrefs state
 * and the phones held by StandIns.auth. Server replies are varied by putting a handler for one API
 * path into StandIns.authOverrides. The static buttons helper is also used by SettingsScreenTest
 * to work the unlink dialog.
 */
package ru.zenrimex.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.approve.AuthPrefs;
import app.ui.compat.CompatHelper;
import standin.AuthServer;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Before
    public void setUp() throws Exception {
        // Harness.start makes the lock screen secure, sets a 16-character android_id and denies
        // package installs; tests that need something else change it after this call.
        Harness.start();
    }

    @Test
    public void bindLinksThePhoneWithTrimmedLoginAndPlainCode() {
        // A leftover code_blob is planted first so the test can show that a fresh bind removes it.
        AuthPrefs.prefs(RuntimeEnvironment.getApplication()).edit().putString("code_blob", "old").apply();
        MainActivity main = Harness.boundMain();
        assertEquals(main.getString(R.string.bind_success), Harness.text(main, R.id.user_label));
        assertTrue(AuthPrefs.isBound(main));
        assertNull(AuthPrefs.prefs(main).getString("code_blob", null));
        assertEquals("", Harness.text(main, R.id.login_input));
        assertEquals("", Harness.text(main, R.id.code_input));
        assertEquals(main.getString(R.string.main_status_linked), Harness.text(main, R.id.committee_label));
        // The server holds one phone after this single bind. boundMain typed "  Alice " and "1234
        // 56-78", which must arrive as "alice" and "12345678": trimmed, lowercased, and with the
        // space and dash dropped.
        AuthServer.Phone phone = StandIns.auth.phones.values().iterator().next();
        assertEquals("alice", phone.login);
        assertEquals("12345678", phone.invite);
    }

    @Test
    public void bindRefusesBadInputBeforeAnyPrompt() {
        Context context = RuntimeEnvironment.getApplication();
        String badCode = context.getString(R.string.main_error_bad_code);
        String badId = context.getString(R.string.approve_error_device_id_unavailable);
        // Each row changes one field of a valid set (alice, 12345678, a 16-character hex id). An
        // empty, 65-character or underscored login, or a 7-character or non-digit code, gives the
        // bad-code text. A missing, 7-, 17- or 33-character android_id gives the device-id text.
        String[][] cases = {
                {"", "12345678", "0123456789abcdef", badCode},
                {"a".repeat(65), "12345678", "0123456789abcdef", badCode},
                {"al_ice", "12345678", "0123456789abcdef", badCode},
                {"alice", "1234567", "0123456789abcdef", badCode},
                {"alice", "1234567x", "0123456789abcdef", badCode},
                {"alice", "12345678", null, badId},
                {"alice", "12345678", "0123456", badId},
                {"alice", "12345678", "0123456789abcdefg", badId},
                {"alice", "12345678", "0123456789abcdef0123456789abcdef0", badId},
        };
        MainActivity main = Harness.main();
        for (String[] c : cases) {
            // Writing null removes android_id, which is how the missing-id case is made.
            Settings.Secure.putString(context.getContentResolver(), "android_id", c[2]);
            ((TextView) main.findViewById(R.id.login_input)).setText(c[0]);
            ((TextView) main.findViewById(R.id.code_input)).setText(c[1]);
            main.findViewById(R.id.bind_button).performClick();
            // No waiting: the error must show and busy must be false straight after the click, so
            // validation happens before any background work or prompt.
            assertEquals(c[3], Harness.text(main, R.id.user_label));
            assertFalse(main.busy);
        }
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
        assertTrue(StandIns.auth.phones.isEmpty());
    }

    @Test
    public void bindNeedsASecureLockScreen() {
        // Overrides the secure lock screen set by Harness.start, so the lock check is the only
        // thing that fails.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.app.KeyguardManager.class))
                .setIsDeviceSecure(false);
        MainActivity main = Harness.main();
        ((TextView) main.findViewById(R.id.login_input)).setText("alice");
        ((TextView) main.findViewById(R.id.code_input)).setText("12345678");
        main.findViewById(R.id.bind_button).performClick();
        // No prompt is ever answered here, so the task has to end on the lock check alone.
        Harness.waitFor(() -> !main.busy);
        assertEquals(main.getString(R.string.error_needs_lock), Harness.text(main, R.id.user_label));
        assertFalse(AuthPrefs.isBound(main));
    }

    @Test
    public void screenIsBusyWhileATaskRunsAndCancelEndsIt() {
        MainActivity main = Harness.main();
        ((TextView) main.findViewById(R.id.login_input)).setText("alice");
        ((TextView) main.findViewById(R.id.code_input)).setText("12345678");
        main.findViewById(R.id.bind_button).performClick();
        // busy, the spinner and the disabled buttons are checked before any prompt answer, because
        // the click itself sets them.
        assertTrue(main.busy);
        assertEquals(View.VISIBLE, main.findViewById(R.id.initial_progress).getVisibility());
        assertFalse(main.findViewById(R.id.bind_button).isEnabled());
        assertFalse(main.findViewById(R.id.settings_button).isEnabled());
        // Cancelling the prompt must end the task, hide the spinner and enable bind again without
        // linking.
        Harness.answerPrompt(false);
        Harness.waitFor(() -> !main.busy);
        assertEquals(main.getString(R.string.error_cancelled), Harness.text(main, R.id.user_label));
        assertEquals(View.GONE, main.findViewById(R.id.initial_progress).getVisibility());
        assertTrue(main.findViewById(R.id.bind_button).isEnabled());
        assertFalse(AuthPrefs.isBound(main));
    }

    @Test
    public void bindShowsWhatTheServerAnswered() {
        MainActivity main = Harness.main();
        // Status-to-text pairs: 401 and 403 both give error_reply_delayed, 429 gives
        // reply_rate_limited and 500 gives reply_unknown.
        int[][] answers = {{401, R.string.error_reply_delayed}, {403, R.string.error_reply_delayed},
                {429, R.string.reply_rate_limited}, {500, R.string.reply_unknown}};
        for (int[] answer : answers) {
            // put replaces the previous round's handler for the same path, so each round sees only
            // its own status.
            StandIns.authOverrides.put("/api/v2/phone/bind", exchange -> {
                // A length of -1 sends the status with no body, so the status code alone decides
                // the message.
                exchange.sendResponseHeaders(answer[0], -1);
                exchange.close();
            });
            ((TextView) main.findViewById(R.id.login_input)).setText("alice");
            ((TextView) main.findViewById(R.id.code_input)).setText("12345678");
            main.findViewById(R.id.bind_button).performClick();
            Harness.answerPrompt(true);
            Harness.waitFor(() -> !main.busy);
            assertEquals(main.getString(answer[1]), Harness.text(main, R.id.user_label));
            assertFalse(AuthPrefs.isBound(main));
        }
    }

    @Test
    public void confirmAnswersLinkedOrDropsTheLinkTheServerForgot() {
        // First round: the server still knows the phone, so confirm reports bind_success.
        MainActivity main = Harness.boundMain();
        main.findViewById(R.id.confirm_button).performClick();
        Harness.answerPrompt(true);
        Harness.waitFor(() -> !main.busy);
        assertEquals(main.getString(R.string.bind_success), Harness.text(main, R.id.user_label));

        // Clearing the server's phones makes it forget this link. With a planted code_blob, the
        // app must then show unlinked, drop its binding and delete the blob.
        StandIns.auth.phones.clear();
        AuthPrefs.prefs(main).edit().putString("code_blob", "blob").apply();
        main.findViewById(R.id.confirm_button).performClick();
        Harness.answerPrompt(true);
        Harness.waitFor(() -> !main.busy);
        assertEquals(main.getString(R.string.unlinked), Harness.text(main, R.id.user_label));
        assertFalse(AuthPrefs.isBound(main));
        assertNull(AuthPrefs.prefs(main).getString("code_blob", null));
    }

    @Test
    public void confirmTellsTheServerAnswersApart() {
        MainActivity main = Harness.boundMain();
        // Rows are status, body and expected text. A non-JSON body and a 70,000-character JSON
        // body both give reply_unknown, as do other 400s and a 302. A 400 with error "clock" gives
        // reply_clock. Status 0 marks a round where the handler closes without replying, which
        // gives reply_network.
        Object[][] answers = {
                {200, "not json", R.string.reply_unknown},
                {200, "{\"a\":\"" + "x".repeat(70_000) + "\"}", R.string.reply_unknown},
                {400, "{\"error\":\"clock\"}", R.string.reply_clock},
                {400, "{\"error\":\"other\"}", R.string.reply_unknown},
                {400, "", R.string.reply_unknown},
                {302, "", R.string.reply_unknown},
                {0, "", R.string.reply_network},
        };
        for (Object[] answer : answers) {
            StandIns.authOverrides.put("/api/v2/phone/confirm", exchange -> {
                byte[] body = ((String) answer[1]).getBytes();
                if ((int) answer[0] != 0) {
                    // An empty body is sent with length -1 (no body), because 0 would start a
                    // chunked reply of unknown length.
                    exchange.sendResponseHeaders((int) answer[0], body.length == 0 ? -1 : body.length);
                    exchange.getResponseBody().write(body);
                }
                exchange.close();
            });
            main.findViewById(R.id.confirm_button).performClick();
            Harness.answerPrompt(true);
            Harness.waitFor(() -> !main.busy);
            assertEquals(main.getString((int) answer[2]), Harness.text(main, R.id.user_label));
            // None of these failures may undo the binding, unlike the forgotten-link case.
            assertTrue(AuthPrefs.isBound(main));
        }
    }

    @Test
    public void showCodeShowsTheCodeOfTheSecretTheServerHasUntilTheScreenStopsOrUnlinks() {
        // The secret must exist on the server first. The settings code toggle creates it and
        // stores code_blob.
        Harness.boundMain();
        SettingsActivity settings = SettingsScreenTest.settings();
        ((CompoundButton) settings.findViewById(R.id.code_toggle)).setChecked(true);
        Harness.answerPrompt(true);
        Harness.waitFor(() -> !settings.busy);
        // The server keeps the secret as hex, two characters per byte, so a 40-character string
        // becomes 20 bytes for totp.
        String hex = StandIns.auth.phones.values().iterator().next().secret;
        byte[] secret = new byte[hex.length() / 2];
        for (int i = 0; i < secret.length; i++) {
            secret[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }

        // The controller is kept so the same activity can be paused, stopped and restarted in
        // round 0.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        for (int round = 0; round < 2; round++) {
            main.findViewById(R.id.show_code_button).performClick();
            Harness.answerPrompt(true);
            Harness.waitFor(() -> !main.busy);
            for (int second = 0; second < 2; second++) {
                // The code is computed before and after reading the screen, and either value is
                // accepted, in case a time step ends between the two calls.
                String expected = MainActivity.totp(secret, System.currentTimeMillis());
                String shown = Harness.text(main, R.id.code_view);
                assertTrue(shown.equals(expected) || shown.equals(MainActivity.totp(secret, System.currentTimeMillis())));
                // Advances the main looper clock one second so any scheduled refresh of the shown
                // code runs before the next check.
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            }
            if (round == 0) {
                // Stopping the screen must clear the shown code and codeBlob. The looper is
                // drained so that work runs before the restart.
                controller.pause().stop();
                ShadowLooper.idleMainLooper();
                controller.start().resume();
            } else {
                // Round 1 ends by unlinking: button 0 confirms the dialog, and after the prompt
                // the app becomes blocked.
                main.findViewById(R.id.main_unlink_button).performClick();
                buttons(ShadowDialog.getLatestDialog())[0].performClick();
                Harness.answerPrompt(true);
                Harness.waitFor(() -> AuthPrefs.isBlocked(main));
            }
            // Both endings must leave the code view empty and codeBlob null.
            assertEquals("", Harness.text(main, R.id.code_view));
            assertNull(main.codeBlob);
        }
    }

    @Test
    public void totpFollowsRfc6238() {
        // A 20-byte ASCII secret at three fixed times. The expected codes 081804 and 005924 show
        // that results are six digits with leading zeros kept.
        byte[] secret = "12345678901234567890".getBytes();
        assertEquals("287082", MainActivity.totp(secret, 59_000L));
        assertEquals("081804", MainActivity.totp(secret, 1_111_111_109_000L));
        assertEquals("005924", MainActivity.totp(secret, 1_234_567_890_000L));
    }

    @Test
    public void showCodeDoesNothingWithoutAStoredSecret() {
        MainActivity main = Harness.boundMain();
        // boundMain stores no code_blob, so show code must return at once: no busy state, no
        // prompt and nothing shown.
        main.findViewById(R.id.show_code_button).performClick();
        assertFalse(main.busy);
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
        assertEquals("", Harness.text(main, R.id.code_view));
    }

    @Test
    public void unlinkDeletesKeysAndPrefsButKeepsBlocked() throws Exception {
        MainActivity main = Harness.boundMain();
        // Also creates the TOTP key, so a full unlink has to delete that key as well as the ones
        // bind made.
        CompatHelper.getOrCreateTotpKey();
        main.findViewById(R.id.main_unlink_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Button 1 cancels: the dialog closes and the binding stays.
        buttons(dialog)[1].performClick();
        assertFalse(dialog.isShowing());
        assertTrue(AuthPrefs.isBound(main));

        main.findViewById(R.id.main_unlink_button).performClick();
        buttons(ShadowDialog.getLatestDialog())[0].performClick();
        Harness.answerPrompt(true);
        // Waits for both the server removal and the local block, which may land on different
        // looper passes.
        Harness.waitFor(() -> StandIns.auth.phones.isEmpty() && AuthPrefs.isBlocked(main));
        KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
        keys.load(null);
        assertEquals(0, keys.size());
        // One pref is left, the blocked flag.
        assertEquals(1, AuthPrefs.prefs(main).getAll().size());
        assertNull(main.codeBlob);
        assertEquals(main.getString(R.string.status_blocked), Harness.text(main, R.id.committee_label));
        // A blocked phone shows only the settings button; every bind, confirm, code and unlink
        // control is gone.
        for (int id : new int[] {R.id.login_input, R.id.code_input, R.id.bind_button, R.id.confirm_button,
                R.id.show_code_button, R.id.main_unlink_button}) {
            assertEquals(View.GONE, main.findViewById(id).getVisibility());
        }
        assertEquals(View.VISIBLE, main.findViewById(R.id.settings_button).getVisibility());
    }

    @Test
    public void unlinkRefusedByTheServerKeepsKeysAndPrefs() throws Exception {
        MainActivity main = Harness.boundMain();
        // The server no longer knows the phone, so the unlink request fails and the app must keep
        // everything local.
        StandIns.auth.phones.clear();
        main.findViewById(R.id.main_unlink_button).performClick();
        buttons(ShadowDialog.getLatestDialog())[0].performClick();
        Harness.answerPrompt(true);
        Harness.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // The refusal is shown in an alert carrying the settings_unlink_needs_biometric message.
        assertEquals(main.getString(R.string.settings_unlink_needs_biometric),
                shadowOf(alert).getMessage().toString());
        KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
        keys.load(null);
        // Both key aliases must survive the refused unlink.
        assertTrue(keys.containsAlias("zenrimex-go-device") && keys.containsAlias("zenrimex-go-approve"));
        assertTrue(AuthPrefs.isBound(main));
        assertFalse(AuthPrefs.isBlocked(main));
    }

    @Test
    public void settingsButtonOpensSettings() {
        MainActivity main = Harness.main();
        main.findViewById(R.id.settings_button).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
    }

    /** The unlink dialog's confirm and cancel buttons. */
    static View[] buttons(Dialog dialog) {
        // Depends on the dialog layout: one column as the content view's first child, whose first
        // two children are confirm, then cancel. A different layout would make these indexes pick
        // other views.
        ViewGroup content = (ViewGroup) dialog.findViewById(android.R.id.content);
        ViewGroup column = (ViewGroup) content.getChildAt(0);
        return new View[] {column.getChildAt(0), column.getChildAt(1)};
    }
}
