/*
 * Handles taps for the fireworks screen, with kind 0 on the tap target and any other kind on the
 * emoji hint. All state lives in the shared FireworksScreen. Taps on the target keep counting
 * while each comes within 2000 ms of the one before. While the hint is hidden, the fifteenth such
 * tap reveals it with a fade, a sound and a timed hide, and every other tap launches a short burst
 * of fireworks. A tap on the hint hides it again once it has been shown long enough.
 */
package app.settings.update;

import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import app.approve.FireworksTask;

import ru.zenrimex.auth.FireworksView;

public final class FireworksClickHandler implements View.OnClickListener {
    public final int kind;
    public final FireworksScreen screen;

    public FireworksClickHandler(FireworksScreen fireworksScreen, int kind) {
        this.kind = kind;
        this.screen = fireworksScreen;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                FireworksScreen screen = this.screen;
                long uptimeMillis = SystemClock.uptimeMillis();
                // The window is measured from the previous tap, not the first. Taps at 0, 1500 and
                // 3000 ms give a count of 3, while a gap of 2500 ms restarts the count at 1.
                if (uptimeMillis - screen.lastTapTime <= 2000) {
                    screen.tapCount++;
                } else {
                    screen.tapCount = 1;
                }
                screen.lastTapTime = uptimeMillis;
                // 0 is VISIBLE. While the hint is showing, taps still update the count but trigger
                // nothing.
                if (screen.emojiHint.getVisibility() != 0) {
                    int taps = screen.tapCount;
                    if (taps >= 15) {
                        // Reset so that another reveal needs a fresh run of 15 taps.
                        screen.tapCount = 0;
                        screen.hideTime = SystemClock.uptimeMillis();
                        screen.emojiHint.setVisibility(View.VISIBLE);
                        View container = screen.container;
                        // Starts transparent and 4% enlarged so that the 1400 ms animation fades
                        // and shrinks it into place.
                        container.setAlpha(0.0f);
                        container.setScaleX(1.04f);
                        container.setScaleY(1.04f);
                        container.animate().alpha(1.0f).scaleX(1.0f).scaleY(1.0f).setDuration(1400L).setInterpolator(new DecelerateInterpolator()).start();
                        // Any earlier player is released before the new one replaces it in
                        // screen.player.
                        MediaPlayer mediaPlayer = screen.player;
                        if (mediaPlayer != null) {
                            mediaPlayer.release();
                        }
                        MediaPlayer create = MediaPlayer.create(screen.activity, 2131623936);
                        if (create != null) {
                            create.setOnCompletionListener(new ReleaseOnCompletionListener(screen));
                            create.start();
                        } else {
                            create = null;
                        }
                        screen.player = create;
                        // Removing first leaves a single pending post, so the hint hides 6400 ms
                        // after the latest reveal.
                        container.removeCallbacks(screen.hideAction);
                        container.postDelayed(screen.hideAction, 6400L);
                        return;
                    }
                    FireworksView fireworksView = screen.fireworksView;
                    // A view with zero width or height has not been laid out yet, so no fireworks
                    // are started.
                    if (fireworksView.getWidth() == 0 || fireworksView.getHeight() == 0) {
                        return;
                    }
                    fireworksView.random.getClass();
                    // nextInt(3) returns 0 to 2, so 2 to 4 fireworks launch.
                    int nextInt = kotlin.random.Random.Default.nextInt(3) + 2;
                    for (int i = 0; i < nextInt; i++) {
                        FireworksTask task = new FireworksTask(fireworksView, 1);
                        fireworksView.pendingLaunches.add(task);
                        // Launches are staggered by 180 ms: with 3 fireworks they start at 0, 180
                        // and 360 ms. Each task is also recorded in pendingLaunches.
                        fireworksView.postDelayed(task, i * 180);
                    }
                    return;
                }
                return;
            default:
                long now = SystemClock.uptimeMillis();
                FireworksScreen shownScreen = this.screen;
                // Taps on the hint within 2200 ms of its reveal are ignored. After that, a tap
                // does the same teardown as the delayed hide action.
                if (now - shownScreen.hideTime >= 2200) {
                    shownScreen.emojiHint.setVisibility(8);
                    shownScreen.container.removeCallbacks(shownScreen.hideAction);
                    MediaPlayer activePlayer = shownScreen.player;
                    if (activePlayer != null) {
                        activePlayer.release();
                    }
                    shownScreen.player = null;
                    return;
                }
                return;
        }
    }
}
