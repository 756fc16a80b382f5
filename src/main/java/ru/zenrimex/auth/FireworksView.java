/*
 * Paints the fireworks and holds their shared state in public fields: the rocket and spark lists,
 * the queued FireworksTask launches, the running flag and the last frame time. onDraw paints each
 * rocket as a dot of radius 4 in its colour, then each spark at its own radius with an alpha taken
 * from its life. On detach it removes every queued launch and the frame callback, empties both
 * lists and resets the frame state.
 */
package ru.zenrimex.auth;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

import app.approve.FireworksTask;
import app.approve.Rocket;
import app.approve.Spark;
import kotlin.random.Random;

/** Draws the rockets and sparks that FireworksTask moves, one frame at a time. */
public final class FireworksView extends View {
    /**
     * Four palettes of three opaque ARGB colours each.
     */
    public static final int[][] PALETTES = {
            {0xFFFF5252, 0xFFFFD740, 0xFFFFFFFF},
            {0xFF40C4FF, 0xFF7C4DFF, 0xFFE1F5FE},
            {0xFF69F0AE, 0xFFEEFF41, 0xFF00E5FF},
            {0xFFFF4081, 0xFFFFAB40, 0xFFEA80FC},
    };

    public final ArrayList<Rocket> rockets = new ArrayList<>();
    public final ArrayList<Spark> sparks = new ArrayList<>();
    public final ArrayList<FireworksTask> pendingLaunches = new ArrayList<>();
    public final Random random = Random.Default;
    public final FireworksTask frameRunnable = new FireworksTask(this, 0);
    public boolean running;
    public long lastFrameNanos;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public FireworksView(Context context) {
        super(context);
    }

    public FireworksView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (Rocket rocket : rockets) {
            // setColor also sets the alpha from the colour, so the alpha a spark set in the
            // previous frame does not carry over to rockets.
            paint.setColor(rocket.color);
            canvas.drawCircle(rocket.x, rocket.y, 4.0f, paint);
        }
        for (Spark spark : sparks) {
            paint.setColor(spark.color);
            // Life is clamped to 0..1 before scaling, so the alpha stays within 0..255. For
            // example, life 0.5 gives (int) 127.5 = 127.
            paint.setAlpha((int) (255 * Math.max(0.0f, Math.min(1.0f, spark.life))));
            canvas.drawCircle(spark.x, spark.y, spark.radius, paint);
        }
    }

    /** Launches that are still waiting and the frame loop end with the view. */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        for (FireworksTask task : pendingLaunches) {
            removeCallbacks(task);
        }
        pendingLaunches.clear();
        removeCallbacks(frameRunnable);
        rockets.clear();
        sparks.clear();
        running = false;
        // With running false and lastFrameNanos at 0, the view is left in the same state a new
        // view starts in.
        lastFrameNanos = 0L;
    }
}
