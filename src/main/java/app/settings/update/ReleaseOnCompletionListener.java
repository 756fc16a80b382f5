/*
 * Frees a fireworks sound player when playback ends. It clears FireworksScreen.player only if that
 * field still refers to the same player, so a newer player stored there is kept.
 */
package app.settings.update;

import android.media.MediaPlayer;

public final class ReleaseOnCompletionListener implements MediaPlayer.OnCompletionListener {

    public final FireworksScreen screen;

    public ReleaseOnCompletionListener(FireworksScreen fireworksScreen) {
        this.screen = fireworksScreen;
    }

    @Override // android.media.MediaPlayer.OnCompletionListener
    public final void onCompletion(MediaPlayer mediaPlayer) {
        mediaPlayer.release();
        if (kotlin.jvm.internal.Intrinsics.areEqual(this.screen.player, mediaPlayer)) {
            this.screen.player = null;
        }
    }
}
