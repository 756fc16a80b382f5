/*
 * Drives a fireworks animation on a FireworksView, with one Runnable type playing two roles chosen
 * by mode. A launch task adds a rocket with a random start, target, palette and style, then starts
 * the view's frame loop if it was idle. The frame task moves rockets toward their targets and
 * bursts the ones that arrive into sparks. It applies gravity and fading to the sparks, redraws,
 * and reposts itself until both lists are empty. The view's running flag and lastFrameNanos are
 * the state the two roles share.
 */
package app.approve;

import java.util.ArrayList;
import java.util.Iterator;

import kotlin.jvm.internal.Intrinsics;
import kotlin.random.Random;
import ru.zenrimex.auth.FireworksView;

public final class FireworksTask implements Runnable {
    /**
     * 0 runs one animation frame; any other value launches a single rocket.
     */
    public final int mode;
    public final FireworksView view;

    public FireworksTask(FireworksView view, int mode) {
        this.mode = mode;
        this.view = view;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                // animation frame: move rockets, burst those that arrived, age the sparks
                long now = System.nanoTime();
                FireworksView fireworksView = this.view;
                long lastFrame = fireworksView.lastFrameNanos;
                // A first frame after idle (lastFrameNanos 0) uses a 16 ms step; otherwise the
                // nanosecond gap becomes seconds, e.g. 20,000,000 ns gives 0.02 s.
                float dt = lastFrame == 0 ? 0.016f : (now - lastFrame) / 1.0E9f;
                // keep the step within sane bounds after a stalled or very fast frame
                if (dt < 0.008f) {
                    dt = 0.008f;
                } else if (dt > 0.034f) {
                    // A 100 ms stall therefore advances the scene by only 0.034 s.
                    dt = 0.034f;
                }
                fireworksView.lastFrameNanos = now;
                ArrayList rockets = fireworksView.rockets;
                Iterator rocketIterator = rockets.iterator();
                Intrinsics.checkNotNullExpressionValue(rocketIterator, "iterator(...)");
                while (rocketIterator.hasNext()) {
                    Object next = rocketIterator.next();
                    Intrinsics.checkNotNullExpressionValue(next, "next(...)");
                    Rocket rocket = (Rocket) next;
                    float x = rocket.x;
                    float targetX = rocket.targetX;
                    float dx = targetX - x;
                    float y = rocket.y;
                    float targetY = rocket.targetY;
                    float dy = targetY - y;
                    float distance = (float) Math.sqrt(((x - targetX) * (x - targetX)) + ((y - targetY) * (y - targetY)));
                    Random random = fireworksView.random;
                    // A rocket keeps flying while it is at least 18 px away and farther than one
                    // step of 980 px/s times dt. At dt 0.034 a step is 33.32 px, so it bursts once
                    // it is within that distance.
                    if (distance >= 18.0f && distance >= 980.0f * dt) {
                        float stepY = dy / distance;
                        // It moves along the unit vector toward the target, and this branch only
                        // runs when the step is shorter than the distance, so it cannot overshoot.
                        rocket.x += (dx / distance) * 980.0f * dt;
                        rocket.y += stepY * 980.0f * dt;
                        // Each flying frame leaves a trail spark at the rocket's position with no
                        // sideways speed and a 30 px/s downward drift.
                        fireworksView.sparks.add(new Spark(rocket.x, rocket.y, 0.0f, 30.0f, rocket.color, 1.6f, 0.28f));
                    } else {
                        random.getClass();
                        Random platformRandom = Random.Default;
                        // nextInt(18) yields 0 to 17, so a burst has 34 to 51 sparks.
                        int sparkCount = platformRandom.nextInt(18) + 34;
                        for (int i = 0; i < sparkCount; i++) {
                            // Sparks are spread evenly around a full circle plus up to 0.2 rad of
                            // jitter; with 40 sparks, spark 10 sits at about π/2 plus jitter.
                            float angle = (float) ((platformRandom.nextDouble() * 0.2d) + ((i * 6.283185307179586d) / sparkCount));
                            int style = rocket.style;
                            // Style 1 gives a ring of near-equal speeds (260 to 300), style 2 a
                            // slower 80 to 240, and any other style 120 to 400.
                            float speed = style == 1 ? (random.nextFloat() * 40.0f) + 260.0f : style == 2 ? (random.nextFloat() * 160.0f) + 80.0f : (random.nextFloat() * 280.0f) + 120.0f;
                            float originX = rocket.x;
                            float originY = rocket.y;
                            float cos = (float) Math.cos(angle);
                            float sparkVx = speed * cos;
                            float sparkVy = speed * ((float) Math.sin(angle));
                            if (style == 2) {
                                // Negative y is up on screen, so style 2 sparks get an extra 40
                                // px/s upward push.
                                sparkVy -= 40.0f;
                            }
                            float velocityY = sparkVy;
                            int[] colors = rocket.colors;
                            // Colors cycle through the rocket's palette by spark index, so each
                            // color gets a near-equal share.
                            fireworksView.sparks.add(new Spark(originX, originY, sparkVx, velocityY, colors[i % colors.length], (random.nextFloat() * 2.4f) + 2.2f, (random.nextFloat() * 0.7f) + 0.7f));
                        }
                        // Removal goes through the iterator so the list can change during the loop
                        // without a concurrent modification error.
                        rocketIterator.remove();
                    }
                }
                Iterator sparkIterator = fireworksView.sparks.iterator();
                Intrinsics.checkNotNullExpressionValue(sparkIterator, "iterator(...)");
                while (sparkIterator.hasNext()) {
                    Object nextSpark = sparkIterator.next();
                    Intrinsics.checkNotNullExpressionValue(nextSpark, "next(...)");
                    Spark spark = (Spark) nextSpark;
                    // Gravity of 420 px/s² is added before the move, so this frame already uses
                    // the new vertical speed.
                    float vy = spark.vy + (dt * 420.0f);
                    spark.vy = vy;
                    spark.x += spark.vx * dt;
                    spark.y += vy * dt;
                    // life falls by dt/lifetime each frame, e.g. by about 0.023 at dt 0.016 with
                    // lifetime 0.7, and the spark is removed once life reaches zero or less.
                    spark.life -= dt / spark.lifetime;
                    if (spark.life <= 0.0f) {
                        sparkIterator.remove();
                    }
                }
                fireworksView.invalidate();
                // The loop reposts itself while any rocket or spark remains. Otherwise it clears
                // running and resets the clock, so the next start takes the 16 ms default step.
                if (!rockets.isEmpty() || !fireworksView.sparks.isEmpty()) {
                    fireworksView.postOnAnimation(this);
                    break;
                } else {
                    fireworksView.running = false;
                    fireworksView.lastFrameNanos = 0L;
                }
                break;
            default:
                // launches one rocket with a random palette and target
                FireworksView host = this.view;
                // The task removes itself from the view's pending launches first, so the
                // collection drops it even when nothing is launched.
                host.pendingLaunches.remove(this);
                // A zero width means the view has no size yet, so the launch is skipped.
                if (host.getWidth() != 0) {
                    int[][] palettes = FireworksView.PALETTES;
                    Random hostRandom = host.random;
                    hostRandom.getClass();
                    // One of the first four palettes is chosen through Random.Default, and its
                    // first color becomes the rocket's main color.
                    int[] palette = palettes[Random.Default.nextInt(4)];
                    // The rocket starts at 18 to 82 percent of the width and 96 percent of the
                    // height. It aims at 12 to 88 percent of the width and 8 to 50 percent of the
                    // height, with a style from 0 to 2.
                    host.rockets.add(new Rocket(((hostRandom.nextFloat() * 0.64f) + 0.18f) * host.getWidth(), host.getHeight() * 0.96f, host.getWidth() * ((hostRandom.nextFloat() * 0.76f) + 0.12f), host.getHeight() * ((hostRandom.nextFloat() * 0.42f) + 0.08f), palette[0], palette, Random.Default.nextInt(3)));
                    // The frame loop is posted only when it is not already running, so several
                    // launches share one loop.
                    if (!host.running) {
                        host.running = true;
                        host.postOnAnimation(host.frameRunnable);
                    }
                    break;
                }
                break;
        }
    }
}
