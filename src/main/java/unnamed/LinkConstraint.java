package unnamed;

/** Line segment from pointA to pointB. */
public final class LinkConstraint implements Constraint {

    public Vector2 pointA = new Vector2();
    public Vector2 pointB = new Vector2();
    /** Unit direction from pointA to pointB. */
    public Vector2 offset = new Vector2();
    public int restLength;

    public final void setEndpoints(Vector2 a, Vector2 b) {
        pointA.set(a);
        pointB.set(b);
        offset.set(b);
        offset.subtract(a);
        restLength = offset.normalizeLength();
    }
}
