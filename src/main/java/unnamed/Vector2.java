package unnamed;

/** Mutable 2D vector in fixed point. */
public final class Vector2 {

    public int x, y;

    public Vector2() {
    }

    public Vector2(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public Vector2(Vector2 v) {
        x = v.x;
        y = v.y;
    }

    public final void set(Vector2 v) {
        x = v.x;
        y = v.y;
    }

    public final void set(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void accumulate(Vector2 v) {
        x += v.x;
        y += v.y;
    }

    public final void subtract(Vector2 v) {
        x -= v.x;
        y -= v.y;
    }

    public final void addX(int d) {
        x += d;
    }

    public final void addY(int d) {
        y += d;
    }

    /** Multiplies both components by a fixed-point factor. */
    public final void extend(int s) {
        x = MathUtil.multiply(x, s);
        y = MathUtil.multiply(y, s);
    }

    public final void negate() {
        x = -x;
        y = -y;
    }

    public final boolean isZero() {
        return x == 0 && y == 0;
    }

    public final int length() {
        // Squares are taken in double: a component of 65536 would overflow int once squared.
        return (int) Math.sqrt((double) x * x + (double) y * y);
    }

    /** Makes the vector unit length and returns the length it had. */
    public final int normalizeLength() {
        int len = length();
        // A zero vector stays zero and returns 0 instead of being divided by it.
        if (len != 0) {
            x = MathUtil.divide(x, len);
            y = MathUtil.divide(y, len);
        }
        return len;
    }

    /** Rotates (x, y) to (y, -x). */
    public final void perpendicular() {
        // The old x is kept in t because x is overwritten first.
        int t = x;
        x = y;
        y = -t;
    }

    /** Rotates (x, y) to (-y, x). */
    public final void oppositePerpendicular() {
        int t = x;
        x = -y;
        y = t;
    }

    /** Expresses the vector in the frame of the unit vector dir. */
    public final void setRelative(Vector2 dir) {
        // The new y reads the old x and y, so x is written last, from the dot taken first.
        int along = dot(this, dir);
        y = MathUtil.multiply(x, dir.y) - MathUtil.multiply(y, dir.x);
        x = along;
    }

    public static final int dot(Vector2 a, Vector2 b) {
        // Each product goes through MathUtil.multiply, so the sum stays in the vectors' fixed
        // point.
        return MathUtil.multiply(a.x, b.x) + MathUtil.multiply(a.y, b.y);
    }
}
