package unnamed;

/**
 * An axis-aligned box of the playfield: walls, floor, paddle, bricks and drops.
 */
public class Block {
    public float left;
    public float top;
    public float right;
    public float bottom;
    public float width;
    public float height;

    public Block(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        // Width and height are computed once here, so code that moves an edge has to update them
        // too.
        this.width = right - left;
        this.height = bottom - top;
    }

    /** Arc tangent, which CLDC 1.1 lacks; within 0.002 rad. */
    public static float atan(double x) {
        // For |x| > 1 the identity atan(x) = ±π/2 − atan(1/x) is used, so the polynomial only sees
        // [-1, 1]; atan(1) gives π/4.
        if (x > 1.0 || x < -1.0) {
            return (float) ((x > 0 ? Math.PI / 2 : -Math.PI / 2) - atan(1.0 / x));
        }
        double a = Math.abs(x);
        return (float) (Math.PI / 4 * x - x * (a - 1.0) * (0.2447 + 0.0663 * a));
    }
}
