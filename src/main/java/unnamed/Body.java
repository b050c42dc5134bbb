package unnamed;

/** Moving circle. A step sweeps it from offset to center. */
public final class Body {

    public int id;
    private int radius;
    private Vector2 center = new Vector2();
    /** Displacement per step. */
    public Vector2 velocity = new Vector2();
    /** Start of the current sweep. */
    public Vector2 offset = new Vector2();
    /** Unit direction of the current sweep. */
    public Vector2 limit = new Vector2();
    /** Box around the current sweep. */
    public Rect bounds = new Rect();
    /** Set while a path carries the body. */
    public boolean frozen;
    public int height;

    public Body(int id) {
        this.id = id;
    }

    public final Vector2 getCenter() {
        return center;
    }

    /** Places the body at p with no sweep. */
    public final void setCenter(Vector2 p) {
        center.set(p);
        offset.set(p);
        sweep();
    }

    public final int getRadius() {
        return radius;
    }

    public final void setRadius(int r) {
        radius = r;
        sweep();
    }

    public final void integrate() {
        if (frozen) return;
        offset.set(center);
        velocity.accumulate(ClothSimulation.GRAVITY);
        center.accumulate(velocity);
        sweep();
    }

    public final void setVelocity(Vector2 v) {
        velocity.set(v);
    }

    public final void applyVelocity(Vector2 dv) {
        velocity.accumulate(dv);
    }

    /** Bounces the velocity off a surface with the given unit normal. */
    public final void applyVelocity(int restitution, Vector2 normal) {
        int vn = Vector2.dot(velocity, normal);
        if (vn < 0) {
            Vector2 d = new Vector2(normal);
            d.extend(-vn - MathUtil.multiply(restitution, vn));
            velocity.accumulate(d);
        }
    }

    /** Moves the end of the current sweep to p. */
    public final void applyImpulse(Vector2 p) {
        center.set(p);
        sweep();
    }

    public final void onPathEnter() {
        frozen = true;
    }

    public final void onPathExit() {
        frozen = false;
    }

    private final void sweep() {
        limit.set(center);
        limit.subtract(offset);
        limit.normalizeLength();
        bounds.left = Math.min(center.x, offset.x) - radius;
        bounds.right = Math.max(center.x, offset.x) + radius;
        bounds.top = Math.min(center.y, offset.y) - radius;
        bounds.bottom = Math.max(center.y, offset.y) + radius;
    }
}
