package unnamed;

/** Flipper: pivot, length and the two end angles. */
public final class Particle {

    /** True while the free / pinned particles are on side B. */
    public static boolean freeSliding, pinnedSliding;

    public Vector2 position = new Vector2();
    public int radius;
    public int reach;
    public int angleA, angleB;
    public Vector2 offsetA = new Vector2(), offsetB = new Vector2();
    public Vector2 axisA = new Vector2(), axisB = new Vector2();
    public Vector2 dirA = new Vector2(), dirB = new Vector2();
    public Vector2 pinOffset = new Vector2();
    /**
     * Each particle gets its own vectors and rect when it is built; none are shared between
     * instances.
     */
    public Rect bounds = new Rect();
    public int constraintIndex;
}
