/*
 * One click handler serves several MainActivity buttons, with action choosing the behavior. 0
 * opens settings, 1 shows the unlink dialog, 2 checks a login and an eight-digit code and starts
 * binding, 3 starts code confirmation, and any other value reloads a stored code blob. A failed
 * check shows an error on the activity and stops; longer work is handed to runTask as suspend
 * lambdas. The binding path also turns the Android ID into a hardware id before calling bindCode.
 */
package app.approve;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import java.security.MessageDigest;
import java.util.Locale;

import app.ui.compat.ByteEncoderCallback;
import app.ui.compat.Gate;
import app.ui.Closeables;
import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;
import ru.zenrimex.auth.MainActivity;
import ru.zenrimex.auth.R;
import ru.zenrimex.auth.SettingsActivity;

public final class MainClickListener implements View.OnClickListener {
    public final MainActivity activity;
    /**
     * Chooses the branch in onClick; any value other than 0 to 3 loads the stored blob.
     */
    public final int action;

    public MainClickListener(MainActivity mainActivity, int action) {
        this.action = action;
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(View view) {
        try {
            MainActivity mainActivity = this.activity;
            switch (this.action) {
                case 0: {
                    mainActivity.startActivity(new Intent(mainActivity, (Class<?>) SettingsActivity.class));
                    break;
                }
                case 1: {
                    // gate is a late-initialized property, and a click before it is set throws
                    // instead of passing null on.
                    Gate gate = mainActivity.gate;
                    if (gate == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("gate");
                        throw null;
                    }
                    // After unlinking, MainViewProvider index 3 clears the activity's codeBlob and
                    // re-renders.
                    Closeables.showUnlinkDialog(mainActivity, gate, new MainViewProvider(mainActivity, 3));
                    break;
                }
                case 2: {
                    // The login is trimmed and lowercased with Locale.ROOT, so the result does not
                    // depend on the device language.
                    String login = StringsKt.trim(((EditText) mainActivity.findViewById(R.id.login_input)).getText().toString()).toString().toLowerCase(Locale.ROOT);
                    Intrinsics.checkNotNullExpressionValue(login, "toLowerCase(...)");
                    String rawCode = ((EditText) mainActivity.findViewById(R.id.code_input)).getText().toString();
                    StringBuilder sb = new StringBuilder();
                    // dashes and spaces between digit groups are ignored
                    for (int i = 0; i < rawCode.length(); i++) {
                        char c = rawCode.charAt(i);
                        if (c != '-' && c != ' ') {
                            sb.append(c);
                        }
                    }
                    String code = sb.toString();
                    Intrinsics.checkNotNullExpressionValue(code, "toString(...)");
                    // Logins must be 1 to 64 characters long; every input check here shows the
                    // same bad-code message.
                    if (login.length() == 0 || login.length() > 64) {
                        String badLoginText = mainActivity.getString(R.string.main_error_bad_code);
                        Intrinsics.checkNotNullExpressionValue(badLoginText, "getString(...)");
                        mainActivity.showError(badLoginText);
                    } else {
                        for (int i = 0; i < login.length(); i++) {
                            char c = login.charAt(i);
                            // Only a to z and 0 to 9 pass, since '{' follows 'z' and ':' follows
                            // '9'; e.g. "user_1" fails at '_'.
                            if (('a' > c || c >= '{') && ('0' > c || c >= ':')) {
                                String badCharText = mainActivity.getString(R.string.main_error_bad_code);
                                Intrinsics.checkNotNullExpressionValue(badCharText, "getString(...)");
                                mainActivity.showError(badCharText);
                                return;
                            }
                        }
                        // Once separators are dropped the code must have exactly eight characters,
                        // e.g. "1234-5678" becomes "12345678".
                        if (code.length() != 8) {
                            String badLengthText = mainActivity.getString(R.string.main_error_bad_code);
                            Intrinsics.checkNotNullExpressionValue(badLengthText, "getString(...)");
                            mainActivity.showError(badLengthText);
                        } else {
                            for (int i = 0; i < code.length(); i++) {
                                char c = code.charAt(i);
                                // Only ASCII digits pass, and the return ends the click at the
                                // first bad character.
                                if ('0' > c || c >= ':') {
                                    String badDigitText = mainActivity.getString(R.string.main_error_bad_code);
                                    Intrinsics.checkNotNullExpressionValue(badDigitText, "getString(...)");
                                    mainActivity.showError(badDigitText);
                                    return;
                                }
                            }
                            String androidId = Settings.Secure.getString(mainActivity.getContentResolver(), "android_id");
                            // A missing Android ID becomes an empty string, which fails the length
                            // check below and leads to the device-id error.
                            String normalizedId = androidId != null ? StringsKt.trim(androidId).toString().toLowerCase(Locale.ROOT) : null;
                            if (normalizedId == null) {
                                normalizedId = "";
                            }
                            // the hardware id is the SHA-256 of the hex android id, when it looks valid
                            String hwId = null;
                            // The id is used only if it has 8 to 32 characters, each 0 to 9 or a
                            // to f ('g' follows 'f'); any other character breaks out with hwId
                            // still null.
                            if (8 <= normalizedId.length() && normalizedId.length() < 33) {
                                int i = 0;
                                while (true) {
                                    if (i >= normalizedId.length()) {
                                        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                                        byte[] bytes = normalizedId.getBytes(Charsets.UTF_8);
                                        Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
                                        byte[] digest = messageDigest.digest(bytes);
                                        Intrinsics.checkNotNull(digest);
                                        // The SHA-256 of the id's UTF-8 bytes is joined with no
                                        // separators, each byte formatted by
                                        // ByteEncoderCallback(3).
                                        hwId = ArraysKt.joinToString(digest, "", "", "", -1, "...", new ByteEncoderCallback(3));
                                        break;
                                    } else {
                                        char c = normalizedId.charAt(i);
                                        if (('0' > c || c >= ':') && ('a' > c || c >= 'g')) {
                                            break;
                                        }
                                        i++;
                                    }
                                }
                            }
                            if (hwId == null) {
                                String noDeviceIdText = mainActivity.getString(R.string.approve_error_device_id_unavailable);
                                Intrinsics.checkNotNullExpressionValue(noDeviceIdText, "getString(...)");
                                mainActivity.showError(noDeviceIdText);
                            } else {
                                // Copied into an effectively final local so the lambda can capture
                                // it.
                                String boundHwId = hwId;
                                mainActivity.runTask(c -> BindCodeCoroutineKt.bindCode(mainActivity, login, code, boundHwId, c));
                            }
                        }
                    }
                    break;
                }
                case 3: {
                    mainActivity.getClass();
                    mainActivity.runTask(c -> ConfirmCodeCoroutineKt.confirmCode(mainActivity, c));
                    break;
                }
                default: {
                    mainActivity.getClass();
                    // code_blob is read from the auth preferences; if it is absent the click does
                    // nothing.
                    String codeBlob = AuthPrefs.prefs(mainActivity).getString("code_blob", null);
                    if (codeBlob != null) {
                        mainActivity.runTask(c -> LoadBlobCoroutineKt.loadBlob(mainActivity, codeBlob, c));
                        break;
                    }
                    break;
                }
            }
        } catch (Throwable thrown) {
            // Checked exceptions, such as from MessageDigest.getInstance, are rethrown unchanged.
            throw sneakyThrow(thrown);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
