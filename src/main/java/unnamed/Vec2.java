/*
 * A mutable 2D float vector used for ball positions and velocities; setLength multiplies both
 * parts by len / length(), so (3, 4) with len 10 becomes (6, 8).
 */
package unnamed;

public final class Vec2 {
    public float x;
    public float y;

    public Vec2(float x, float y) {
        set(x, y);
    }

    public void set(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float length() {
        return (float) Math.sqrt(x * x + y * y);
    }

    /** Keeps the direction; a zero vector stays zero. */
    public void setLength(float len) {
        float oldLength = length();
        if (oldLength != 0.0F) {
            x = x * len / oldLength;
            y = y * len / oldLength;
        }
    }
}
