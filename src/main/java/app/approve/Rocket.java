package app.approve;

/** A fireworks rocket: flies from (x, y) to its target, then bursts in its palette's colours. */
public final class Rocket {
    public float x;
    public float y;
    public final float targetX;
    public final float targetY;
    public final int color;
    public final int[] colors;
    public final int style;

    public Rocket(float x, float y, float targetX, float targetY, int color, int[] colors, int style) {
        this.x = x;
        this.y = y;
        this.targetX = targetX;
        this.targetY = targetY;
        this.color = color;
        this.colors = colors;
        this.style = style;
    }
}
