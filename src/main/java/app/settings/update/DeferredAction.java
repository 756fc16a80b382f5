/*
 * Runnable whose kind picks the work. Kind 0 hides the fireworks emoji hint and stops its sound,
 * and kind 2 asks an activity to rebuild its options menu. Every other kind, kind 1 included,
 * clears MainActivity's input view. FireworksScreen keeps a kind-0 instance as its delayed hide
 * action.
 */
package app.settings.update;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Trace;

import app.ui.compat.CompatHelper;

import java.lang.reflect.Method;
import java.nio.MappedByteBuffer;

import ru.zenrimex.auth.MainActivity;

public final class DeferredAction implements Runnable {
    public final int kind;
    public final Object target;

    public DeferredAction(int kind, Object obj) {
        this.kind = kind;
        this.target = obj;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                FireworksScreen fireworksScreen = (FireworksScreen) this.target;
                // 8 is GONE, so the hint takes no space until it is shown again.
                fireworksScreen.emojiHint.setVisibility(8);
                // Drops any pending post of the hide action, so a hide done directly does not fire
                // again later.
                fireworksScreen.container.removeCallbacks(fireworksScreen.hideAction);
                MediaPlayer mediaPlayer = fireworksScreen.player;
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                }
                // Cleared so later reveals find no player to release a second time.
                fireworksScreen.player = null;
                return;
            case 2:
                ((Activity) this.target).invalidateOptionsMenu();
                return;
            default:
                ((MainActivity) this.target).getInputView().setText("");
                return;
        }
    }
}
