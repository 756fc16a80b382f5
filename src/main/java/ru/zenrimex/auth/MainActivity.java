package ru.zenrimex.auth;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ComponentActivity;
import androidx.lifecycle.LifecycleOwnerKt;

import java.nio.ByteBuffer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import app.approve.AuthPrefs;
import app.approve.ClearBusyCoroutineKt;
import app.approve.MainClickListener;
import app.approve.MainViewProvider;
import app.settings.update.DeferredAction;
import app.settings.update.FireworksScreen;
import app.ui.compat.Gate;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

/**
 * Main screen: links this phone to an account with a login and an 8-digit code, confirms, shows
 * the one-time codes of the stored secret and unlinks.
 */
public final class MainActivity extends ComponentActivity {
    /** DeferredAction's default kind: clears the shown code. */
    private static final int CLEAR_CODE = 8;

    public Gate gate;
    /** The decrypted one-time code secret while its codes are shown, else null. */
    public byte[] codeBlob;
    public boolean busy;
    private final Lazy<Object> statusView = LazyKt.lazy(new MainViewProvider(this, 0));
    private final Lazy<Object> messageView = LazyKt.lazy(new MainViewProvider(this, 1));
    private final Lazy<Object> progressView = LazyKt.lazy(new MainViewProvider(this, 2));

    /** Shows the current code of codeBlob and comes back each second while a secret is set. */
    public final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            byte[] secret = codeBlob;
            if (secret == null) {
                return;
            }
            getInputView().setText(totp(secret, System.currentTimeMillis()));
            contentView().postDelayed(this, 1000L);
        }
    };

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // FLAG_SECURE, as on the settings screen
        getWindow().setFlags(8192, 8192);
        setContentView(R.layout.activity_main);
        gate = new Gate(this);
        new FireworksScreen(this);
        int[] buttons = {R.id.settings_button, R.id.main_unlink_button, R.id.bind_button, R.id.confirm_button,
                R.id.show_code_button};
        for (int action = 0; action < buttons.length; action++) {
            findViewById(buttons[action]).setOnClickListener(new MainClickListener(this, action));
        }
        render();
    }

    @Override
    protected void onStop() {
        super.onStop();
        codeBlob = null;
        contentView().removeCallbacks(refreshTask);
        contentView().post(new DeferredAction(CLEAR_CODE, this));
    }

    /** Shows linked, not linked or blocked, and the busy state. */
    public final void render() {
        boolean bound = AuthPrefs.isBound(this);
        boolean blocked = AuthPrefs.isBlocked(this);
        ((TextView) statusView.getValue()).setText(blocked ? R.string.status_blocked
                : bound ? R.string.main_status_linked : R.string.main_status_unlinked);
        ((ProgressBar) progressView.getValue()).setVisibility(busy ? View.VISIBLE : View.GONE);
        int unbound = bound || blocked ? View.GONE : View.VISIBLE;
        int linked = bound && !blocked ? View.VISIBLE : View.GONE;
        int[][] groups = {{R.id.login_input, R.id.code_input, R.id.bind_button, unbound},
                {R.id.confirm_button, R.id.show_code_button, R.id.main_unlink_button, linked}};
        for (int[] group : groups) {
            for (int i = 0; i < 3; i++) {
                View view = findViewById(group[i]);
                view.setVisibility(group[3]);
                view.setEnabled(!busy);
            }
        }
        findViewById(R.id.settings_button).setEnabled(!busy);
        if (codeBlob == null) {
            getInputView().setText("");
        }
    }

    public final void showMessage(String message) {
        showText(message, 0xFF212121);
    }

    public final void showError(String message) {
        showText(message, 0xFFC62828);
    }

    private void showText(String message, int color) {
        TextView view = (TextView) messageView.getValue();
        view.setTextColor(color);
        view.setText(message);
    }

    /** Marks the screen busy and runs the block; clearBusy ends the busy state however it ends. */
    public final void runTask(Function1<? super Continuation<? super Unit>, ? extends Object> block) {
        busy = true;
        render();
        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this), EmptyCoroutineContext.INSTANCE,
                CoroutineStart.DEFAULT, (scope, c) -> ClearBusyCoroutineKt.clearBusy(this, block, c));
    }

    public final View contentView() {
        return findViewById(android.R.id.content);
    }

    /** The view that shows the one-time code. */
    public final TextView getInputView() {
        return findViewById(R.id.code_view);
    }

    /** RFC 6238: HMAC-SHA1 over the 30-second step count, six digits. */
    static String totp(byte[] secret, long timeMillis) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret, "HmacSHA1"));
            byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(timeMillis / 30000L).array());
            int offset = hash[hash.length - 1] & 0x0f;
            int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
                    | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
            return String.format("%06d", binary % 1000000);
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
