package app.approve;

/** A fireworks spark: moves with its velocity and fades as its life runs from 1 down to 0. */
public final class Spark {
    public float x;
    public float y;
    public final float vx;
    public float vy;
    public final int color;
    public final float radius;
    public final float lifetime;
    public float life = 1.0f;

    public Spark(float x, float y, float vx, float vy, int color, float radius, float lifetime) {
        this.x = x;
        this.y = y;
        this.vx = vx;
        this.vy = vy;
        this.color = color;
        this.radius = radius;
        this.lifetime = lifetime;
    }
}
