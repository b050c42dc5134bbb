/*
 * Stores a ring's center, copied in by init, and a radius that is assigned directly.
 */
package unnamed;

/** Circle around center. */
public final class RingConstraint implements Constraint {

    public Vector2 center = new Vector2();
    public int radius;

    public final void init(Vector2 c) {
        center.set(c);
    }
}
