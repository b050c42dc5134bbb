package unnamed;

/** Earliest contact found in a resolution pass. */
public final class SolverState {

    /** Contact time in [0, ONE]. */
    public int index;
    /** 0 segment face, 1 segment end point or ring, 2 body. */
    public int state;
    /** Unit contact normal from the obstacle to the body. */
    public Vector2 point = new Vector2();
    /**
     * Each state gets its own vectors; body and constraint start null until assigned.
     */
    public Vector2 velocity = new Vector2();
    public Body body;
    public HitRegion constraint;
}
