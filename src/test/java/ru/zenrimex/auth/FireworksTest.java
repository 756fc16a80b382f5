/*
 * Tests the fireworks on the main screen, driven by taps on fireworks_trigger and by the main
 * looper. The first test taps once, then runs main-looper tasks one at a time. It checks the
 * launch spacing, that every queued launch becomes a distinct rocket, that a burst draws one
 * circle per rocket and spark, and that the view ends idle and empty. The second test counts
 * trigger taps in a streak and checks when the hint appears, its sound, and when taps or time hide
 * it.
 */
package ru.zenrimex.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class FireworksTest {

    @Test
    public void tapsLaunchRocketsThatBurstIntoSparksWhileFramesRunAndAreDrawn() {
        MainActivity main = Harness.main();
        FireworksView view = main.findViewById(R.id.fireworks);
        main.findViewById(R.id.fireworks_trigger).performClick();
        int launches = view.pendingLaunches.size();
        // One tap queues between two and four launches.
        assertTrue(launches >= 2 && launches <= 4);
        long click = SystemClock.uptimeMillis();

        Set<Object> rockets = new HashSet<>();
        List<Long> launchTimes = new ArrayList<>();
        int[] drawn = new int[1];
        Canvas recorder = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                drawn[0]++;
            }
        };
        boolean burst = false;
        // The loop stops once frames stop and no launch waits. The 5000-task cap ends a run that
        // never goes idle.
        for (int task = 0; task < 5000 && (view.running || !view.pendingLaunches.isEmpty()); task++) {
            int pending = view.pendingLaunches.size();
            shadowOf(Looper.getMainLooper()).runOneTask();
            // A shorter pending list means the task just run was a launch, so its uptime is
            // recorded.
            if (view.pendingLaunches.size() < pending) {
                launchTimes.add(SystemClock.uptimeMillis());
            }
            rockets.addAll(view.rockets);
            // More than 20 sparks per rocket marks the first burst. The canvas is drawn once
            // there, and each rocket and spark must make exactly one drawCircle call.
            if (!burst && view.sparks.size() > view.rockets.size() * 20) {
                burst = true;
                drawn[0] = 0;
                view.draw(recorder);
                assertEquals(view.rockets.size() + view.sparks.size(), drawn[0]);
            }
        }
        // The set counts distinct Rocket objects seen across all tasks, so each launch must add
        // exactly one.
        assertEquals(launches, rockets.size());
        for (int i = 1; i < launches; i++) {
            // Posted tasks run at their scheduled uptime, so launch i lands exactly 180·i ms after
            // the tap, and entry 0 is not checked. For example, with three launches, the second
            // and third come at 180 and 360 ms.
            assertEquals(180L * i, launchTimes.get(i) - click);
        }
        assertTrue(burst);
        assertFalse(view.running);
        assertTrue(view.rockets.isEmpty() && view.sparks.isEmpty());
        assertEquals(0L, view.lastFrameNanos);
    }

    @Test
    public void fifteenthTapOfAStreakShowsTheHintWithItsSoundUntilItHides() {
        List<MediaPlayer> players = new ArrayList<>();
        // Every media source reports a 300 ms length, and each created player is kept so its state
        // can be checked.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        MainActivity main = Harness.main();
        // a view without a size launches no fireworks, so only the hint runs here
        main.findViewById(R.id.fireworks).setLayoutParams(new FrameLayout.LayoutParams(0, 0));
        ShadowLooper.idleMainLooper();
        View trigger = main.findViewById(R.id.fireworks_trigger);
        View hint = main.findViewById(R.id.hint);
        for (int tap = 0; tap < 14; tap++) {
            trigger.performClick();
        }
        // A gap of 2001 ms ends the streak. The next tap counts from one again, so 14 + 1 taps do
        // not show the hint.
        ShadowLooper.idleMainLooper(2001, TimeUnit.MILLISECONDS);
        trigger.performClick();
        assertEquals(View.GONE, hint.getVisibility());
        for (int tap = 0; tap < 14; tap++) {
            trigger.performClick();
        }
        // The 15th tap of the new streak shows the hint and starts exactly one player.
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());

        // A tap on the hint 2000 ms after it appears leaves it shown. One 200 ms later hides it
        // and ends the player.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        hint.performClick();
        assertEquals(View.VISIBLE, hint.getVisibility());
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        hint.performClick();
        assertEquals(View.GONE, hint.getVisibility());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());

        for (int tap = 0; tap < 15; tap++) {
            trigger.performClick();
        }
        assertEquals(View.VISIBLE, hint.getVisibility());
        // Left alone, the hint stays through 6399 ms and is gone at 6400 ms.
        ShadowLooper.idleMainLooper(6399, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, hint.getVisibility());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, hint.getVisibility());
    }
}
