package ru.zenrimex.auth;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.provider.Settings;
import android.widget.TextView;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowLooper;

import standin.StandIns;

/** The tests' shared set-up: the stand-ins, a phone with a secure lock screen and an android_id. */
final class Harness {
    private Harness() {
    }

    static void start() throws Exception {
        start(Paths.get("stubs/update"));
    }

    static void start(Path updateFolder) throws Exception {
        StandIns.start(updateFolder);
        android.content.Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        Settings.Secure.putString(context.getContentResolver(), "android_id", "0123456789ABCDEF");
        // this shadow's state outlives a test
        shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(false);
    }

    /** Runs the main looper, letting the app's background work come back, until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the biometric prompt, then plays the user: true passes it, false cancels it. */
    static void answerPrompt(boolean pass) {
        waitFor(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        if (pass) {
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        } else {
            ShadowBiometricPrompt.cancelCurrentSession();
        }
        ShadowBiometricPrompt.reset();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Links the phone through the main screen, as a user does. */
    static MainActivity boundMain() {
        MainActivity main = main();
        ((TextView) main.findViewById(R.id.login_input)).setText("  Alice ");
        ((TextView) main.findViewById(R.id.code_input)).setText("1234 56-78");
        main.findViewById(R.id.bind_button).performClick();
        answerPrompt(true);
        waitFor(() -> !main.busy);
        return main;
    }
}
