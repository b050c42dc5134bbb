package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 2D collision simulation of circular bodies.
 *
 * ClothSimulation manages a set of bodies (Body), shape constraints (LinkConstraint,
 * RingConstraint), sliding particles and strands (PathController). It sweeps each body
 * along its displacement, finds the earliest contact, resolves it and draws the
 * result for debugging.
 *
 * Fixed-point math is used throughout via MathUtil.
 */
public final class ClothSimulation {

    /** Factor used to scale the push applied by sliding particles. */
    public static final int HANDLE_RADIUS = MathUtil.toFixed(30);

    /** Vertical offset applied to the contact point of sliding particles. */
    public static final int LINE_WIDTH = MathUtil.toFixed(2);

    public static final int CELL_SIZE = MathUtil.toFixed(8);

    public static final int SPACING = MathUtil.toFixed(10);

    public static final int PADDING = MathUtil.toFixed(4);

    /** Tolerance for contact detection between bodies and segments. */
    public static final int CONTACT_TOLERANCE = MathUtil.parse("0.5");

    /**
     * Positive y points down the screen.
     */
    public static Vector2 GRAVITY = new Vector2(MathUtil.parse("0"), MathUtil.parse("0.7"));

    /** Fraction of the reversed displacement applied when a contact is resolved. */
    public static int DAMPING = MathUtil.parse("0.1");

    public static int HIT_RADIUS = MathUtil.toFixed(16);

    public static int BASE_SPACING = SPACING;

    /** When set, segment contacts use the link's stored direction and length. */
    public static boolean autoStep = true;

    /** Whether the simulation is paused (set via togglePause). */
    public static boolean paused;

    /** Earliest contact found so far for the body being resolved. */
    private static SolverState solver = new SolverState();

    /**
     * Slots 0 to bodyCount-1 are filled by addBody, but step and draw walk the whole array.
     */
    private Body[] bodies;
    private HitRegion[] constraints;
    private PathController[] strands;
    private int bodyCount;
    private int constraintCount;
    private int strandCount;

    /** Body surface point at the last contact, drawn by the overlay. */
    public static Vector2 cursor = new Vector2();
    /** Debugging toggles. */
    public static boolean showBounds = true, showLabels = false, showVelocities = true, showOverlay = true;


    /** Position history buffers for trail rendering. */
    public int[][] historyX = new int[3][20];
    /**
     * One row per body, newest at index 0. There are only three rows, so at most three bodies can
     * be stepped.
     */
    public int[][] historyY = new int[3][20];

    // Shared scratch vectors, reused to avoid allocation.

    public static Vector2 impulseBuffer = new Vector2();
    /**
     * These are static, like solver, so all instances share them. Two simulations must not step or
     * draw interleaved.
     */
    public static Vector2 normalBuffer = new Vector2();
    public static Vector2 lastImpulse = new Vector2();
    public static Vector2 forceBuffer = new Vector2();
    public static Vector2 tmpCandidate = new Vector2();
    public static Vector2 tmpAxis = new Vector2();
    public static Vector2 tmpSegment = new Vector2();
    public static Vector2 tmpRelative = new Vector2();
    public static Vector2 tmpProjected = new Vector2();
    public static Vector2 tmpOffset = new Vector2();
    public static Vector2 tmpRel2 = new Vector2();
    public static Vector2 tmpPoint = new Vector2();

    /** Render offset applied to all screen coordinates. */
    public int offsetX, offsetY;

    /** Keeps the contact resolution loop running. */
    public static boolean resolving = false;
    public static Vector2 tmpDiff = new Vector2();

    /** Pinned and free particles, each backed by a link constraint. */
    public Particle[] pinnedParticles, freeParticles;
    public int pinnedCount, freeCount;
    /**
     * The last push direction and target from the free (A) and pinned (B) slides, kept for the
     * overlay.
     */
    public Vector2 tmpDirA = new Vector2(), tmpPointA = new Vector2();
    public Vector2 tmpDirB = new Vector2(), tmpPointB = new Vector2();

    // ================================================================
    // Construction
    // ================================================================

    /**
     * Creates a new simulation with the given capacity.
     *
     * @param maxBodies   maximum number of bodies
     * @param maxShapes   maximum number of link and ring constraints
     * @param maxPinned   maximum number of pinned particles
     * @param maxFree     maximum number of free particles
     * @param maxStrands  maximum number of strands
     * @param listener    contact event listener
     */
    public ClothSimulation(int maxBodies, int maxShapes, int maxPinned,
                           int maxFree, int maxStrands,
                           TriggerListener listener) {
        bodies = new Body[maxBodies];
        // Constraint slots: one per shape, one backing link per pinned and free particle, and two
        // reserved per strand.
        constraints = new HitRegion[maxShapes + maxPinned + maxFree + maxStrands * 2];
        pinnedParticles = new Particle[maxPinned];
        for (int i = 0; i < pinnedParticles.length; i++) {
            pinnedParticles[i] = new Particle();
        }
        freeParticles = new Particle[maxFree];
        for (int i = 0; i < freeParticles.length; i++) {
            freeParticles[i] = new Particle();
        }
        strands = new PathController[maxStrands];
        for (int i = 0; i < strands.length; i++) {
            // Strands are created up front and filled later by addStrand.
            strands[i] = new PathController(this, i);
        }
        // Runs before any add method, since addLink and addRing hand EventDispatcher.getInstance()
        // to each HitRegion.
        EventDispatcher.setup(this, listener);
    }

    // ================================================================
    // Body management
    // ================================================================

    /**
     * Adds a new body at the given position with the given radius and velocity.
     *
     * @param position starting position
     * @param radius   circle radius
     * @param velocity initial velocity, or null to leave it unchanged
     * @return the index of the new body
     */
    public final int addBody(Vector2 position, int radius, Vector2 velocity) {
        // Callers must stay within maxBodies.
        int idx = bodyCount++;
        Body body = new Body(idx);
        body.setCenter(position);
        body.setRadius(radius);
        if (velocity != null) {
            body.velocity.set(velocity);
        }
        bodies[idx] = body;
        return idx;
    }

    /**
     * Adds a line constraint segment.
     *
     * @param start first end point
     * @param end   second end point
     * @return the constraint index
     */
    public final int addLink(Vector2 start, Vector2 end) {
        int idx = constraintCount++;
        LinkConstraint seg = new LinkConstraint();
        seg.setEndpoints(start, end);
        constraints[idx] = new HitRegion(idx, seg, EventDispatcher.getInstance());
        return idx;
    }

    /**
     * Adds a ring (circle) constraint.
     *
     * @param center circle center
     * @param radius circle radius
     * @return the constraint index
     */
    public final int addRing(Vector2 center, int radius) {
        int idx = constraintCount++;
        RingConstraint ring = new RingConstraint();
        ring.init(center);
        ring.radius = radius;
        constraints[idx] = new HitRegion(idx, ring, EventDispatcher.getInstance());
        return idx;
    }

    /**
     * Initializes the next strand.
     *
     * @param xs point data passed to the strand
     * @param ys point data passed to the strand
     * @return the strand index
     */
    public final int addStrand(int[] xs, int[] ys) {
        int idx = strandCount++;
        strands[idx].init(xs, ys);
        return idx;
    }

    /** Forwards a state change to the strand at the given index. */
    public final void setStrandState(int strand, int value, boolean flag) {
        strands[strand].setEnabled(value, flag);
    }

    /** Sets the velocity of the body at the given index. */
    public final void setBodyVelocity(int i, Vector2 velocity) {
        bodies[i].setVelocity(velocity);
    }

    /** Applies a velocity change to the body at the given index. */
    public final void applyBodyVelocity(int i, Vector2 velocity) {
        bodies[i].applyVelocity(velocity);
    }

    /** Places the body at the given index at a new position. */
    public final void moveBody(int i, Vector2 position) {
        bodies[i].setCenter(position);
    }

    // ================================================================
    // Body state queries
    // ================================================================

    /** Returns the body at the given index. */
    public final Body getBody(int i) {
        return bodies[i];
    }

    /**
     * Returns a body's center position.
     * The returned vector is the body's own; the caller must not modify it.
     *
     * @param i the body index
     * @return the center vector
     */
    public final Vector2 getBodyPosition(int i) {
        return bodies[i].getCenter();
    }

    /** Returns the radius of body at index {@code i}. */
    public final int getBodyRadius(int i) {
        return bodies[i].getRadius();
    }

    /** Returns the constraint at the given index. */
    public final HitRegion getConstraint(int i) {
        return constraints[i];
    }

    /** Returns the current state of the solver. */
    public final SolverState getSolver() {
        return solver;
    }

    // ================================================================
    // Main simulation step
    // ================================================================

    /**
     * Runs one simulation step: moves all bodies, then resolves contacts
     * (body-body, body-segment, body-ring) until no body needs further
     * resolution, and finally updates the strands.
     */
    public final void step() {
        // Loops run to bodies.length, not bodyCount, so every body slot must be filled before
        // step. historyX has only three rows.
        for (int i = 0; i < bodies.length; i++) {
            bodies[i].integrate();

            // Shift the position history used for the trail
            for (int j = historyX[i].length - 1; j >= 1; j--) {
                // Shifts the 20-entry history one slot older and drops the oldest; slot 0 then
                // gets the new position.
                historyX[i][j] = historyX[i][j - 1];
                historyY[i][j] = historyY[i][j - 1];
            }
            historyX[i][0] = bodies[i].getCenter().x;
            historyY[i][0] = bodies[i].getCenter().y;
        }

        // Resolution repeats until a full pass leaves no body needing another sweep.
        resolving = true;
        while (resolving) {
            boolean again = false;
            for (int i = 0; i < bodies.length; i++) {
                Body body = bodies[i];
                // A frozen body skips all contact tests and does not keep the loop running.
                if (body.frozen) {
                    resolving = false;
                } else {
                    boolean hit = false;
                    // Resets the earliest contact time to the whole step. Each test records a
                    // contact only if it is earlier than this.
                    solver.index = MathUtil.ONE;

                    // Body-body contacts
                    for (int j = 0; j < bodies.length; j++) {
                        if (j != i && body.bounds.intersects(bodies[j].bounds)) {
                            hit |= resolveBodyContact(body, bodies[j]);
                        }
                    }

                    // Body-constraint contacts
                    for (int j = 0; j < constraintCount; j++) {
                        HitRegion hc = constraints[j];
                        if (body.bounds.intersects(hc.bounds)) {
                            if (hc.target instanceof LinkConstraint) {
                                hit |= resolveSegmentContact(body, hc);
                            } else if (hc.target instanceof RingConstraint) {
                                hit |= resolveRingContact(body, hc);
                            }
                        }
                    }

                    // Only the single earliest contact stored in the solver is applied per sweep.
                    // applyContacts decides, through resolving, whether this body needs another
                    // sweep.
                    if (hit) {
                        applyContacts();
                    } else {
                        resolving = false;
                    }
                }
                // again collects whether any body in this pass left resolving set.
                again |= resolving;
            }
            resolving = again;
        }

        // Strands update only after all contacts are settled.
        for (int i = 0; i < strands.length; i++) {
            strands[i].updateRunners();
        }
    }

    /** Toggles the pause flag. */
    public static final void togglePause() {
        paused = !paused;
    }

    /** Returns the pause flag. */
    public final boolean isPaused() {
        return paused;
    }

    // ================================================================
    // Rendering
    // ================================================================

    /**
     * Draws the simulation to the given Graphics context at the given offset.
     * Draws bodies as circles, constraints as lines and circles, strands as point chains,
     * and optional overlays (bounds, velocities, contact data).
     *
     * @param g    the graphics context
     * @param ox   x offset for all drawn coordinates
     * @param oy   y offset for all drawn coordinates
     */
    public final void draw(Graphics g, int ox, int oy) {
        // Stored for use by screenX and screenY.
        offsetX = ox;
        offsetY = oy;

        // Draw bodies
        for (int i = 0; i < bodies.length; i++) {
            // World values are fixed-point, and one world unit draws as one pixel.
            int radiusPx = scaleLength(bodies[i].getRadius());
            int px = screenX(bodies[i].getCenter().x);
            int py = screenY(bodies[i].getCenter().y);

            // White circle
            g.setColor(0xffffff);
            g.drawArc(px - radiusPx, py - radiusPx, radiusPx * 2, radiusPx * 2, 0, 360);
            // Center dot
            g.drawRect(px - 1, py - 1, 2, 2);
            // Radius label
            g.drawString(String.valueOf(MathUtil.toInt(bodies[i].getRadius())), px, py,
                        Graphics.HCENTER | Graphics.TOP);

            // Debug bounds
            if (showBounds) {
                Rect b = bodies[i].bounds;
                int bx1 = screenX(b.left);
                int by1 = screenY(b.top);
                int bx2 = screenX(b.right);
                int by2 = screenY(b.bottom);
                g.setColor(0xff0000);
                g.drawRect(bx1, by1, bx2 - bx1, by2 - by1);
            }

            // Circle at the position one velocity step ahead
            if (showVelocities) {
                int vx = screenX(bodies[i].getCenter().x + bodies[i].velocity.x);
                int vy = screenY(bodies[i].getCenter().y + bodies[i].velocity.y);
                g.setColor(0xaaaa);
                g.drawArc(vx - radiusPx, vy - radiusPx, radiusPx * 2, radiusPx * 2, 0, 360);
                // Draw position history trail
                g.setColor(0xff);
                for (int h = 0; h < historyX[i].length - 1; h++) {
                    g.drawLine(screenX(historyX[i][h]), screenY(historyY[i][h]),
                              screenX(historyX[i][h + 1]), screenY(historyY[i][h + 1]));
                }
            }
        }

        // Draw constraints
        for (int i = 0; i < constraints.length; i++) {
            // Loops over the whole array, so every constraint slot must be filled before draw.
            if (constraints[i].target instanceof LinkConstraint) {
                int ax = screenX(((LinkConstraint) constraints[i].target).pointA.x);
                int ay = screenY(((LinkConstraint) constraints[i].target).pointA.y);
                int bx = screenX(((LinkConstraint) constraints[i].target).pointB.x);
                int by = screenY(((LinkConstraint) constraints[i].target).pointB.y);
                g.setColor(0xffffff);
                g.drawLine(ax, ay, bx, by);
                if (showLabels) {
                    g.drawString(constraints[i].index + "",
                                ax + (bx - ax) / 2, ay + (by - ay) / 2,
                                Graphics.HCENTER | Graphics.BASELINE);
                }
            } else if (constraints[i].target instanceof RingConstraint) {
                int cx = screenX(((RingConstraint) constraints[i].target).center.x);
                int cy = screenY(((RingConstraint) constraints[i].target).center.y);
                int r = scaleLength(((RingConstraint) constraints[i].target).radius);
                g.setColor(0xffffff);
                g.drawArc(cx - r, cy - r, r * 2, r * 2, 0, 360);
                if (showLabels) {
                    g.drawString(constraints[i].index + "",
                                cx, cy, Graphics.HCENTER | Graphics.BASELINE);
                }
            }

            // Debug bounds
            if (showBounds) {
                Rect b = constraints[i].bounds;
                int bx1 = screenX(b.left);
                int by1 = screenY(b.top);
                int bx2 = screenX(b.right);
                int by2 = screenY(b.bottom);
                g.setColor(0xff0000);
                g.drawRect(bx1, by1, bx2 - bx1, by2 - by1);
            }
        }

        // Draw last contact point and vectors
        if (showOverlay) {
            g.setColor(0xff00ff);
            g.drawRect(screenX(cursor.x), screenY(cursor.y), 1, 1);
            g.setColor(65280);
            // normalBuffer holds the pre-response velocity, drawn reversed. Lines are lengthened
            // by 4, and by 40 for forceBuffer, so they are visible.
            g.drawLine(screenX(cursor.x), screenY(cursor.y),
                      screenX(cursor.x - normalBuffer.x * 4), screenY(cursor.y - normalBuffer.y * 4));
            g.setColor(65535);
            g.drawLine(screenX(cursor.x), screenY(cursor.y),
                      screenX(cursor.x + lastImpulse.x * 4), screenY(cursor.y + lastImpulse.y * 4));
            g.setColor(16776960);
            g.drawLine(screenX(cursor.x), screenY(cursor.y),
                      screenX(cursor.x + forceBuffer.x * 40), screenY(cursor.y + forceBuffer.y * 40));
        }

        // Draw particles
        if (showOverlay) {
            for (int i = 0; i < freeParticles.length; i++) {
                Particle x = freeParticles[i];
                if (x == null) continue;

                // Bounds
                int bx1 = screenX(x.bounds.left);
                int by1 = screenY(x.bounds.top);
                int bx2 = screenX(x.bounds.right);
                int by2 = screenY(x.bounds.bottom);
                g.setColor(6710886);
                g.drawRect(bx1, by1, bx2 - bx1, by2 - by1);

                // Center and angle range
                int px = screenX(x.position.x);
                int py = screenY(x.position.y);
                int pr = scaleLength(x.radius);

                g.setColor(65535);
                // angleA and angleB are fixed-point degrees, since drawArc takes whole degrees
                // counterclockwise.
                int startAngle = MathUtil.toInt(x.angleA);
                int endAngle = MathUtil.toInt(x.angleB);
                g.fillRect(px - 1, py - 1, 2, 2);
                g.drawArc(px - pr, py - pr, pr * 2, pr * 2, endAngle, Math.abs(startAngle - endAngle));

                px = screenX(x.position.x);
                py = screenY(x.position.y);

                // Last slide direction
                Vector2 dir = new Vector2(tmpDirA);
                dir.extend(MathUtil.toFixed(40));
                int dx = screenX(x.position.x + dir.x);
                int dy = screenY(x.position.y + dir.y);
                g.setColor(16776960);
                g.drawLine(px, py, dx, dy);

                // Last slide target
                dx = screenX(tmpPointA.x);
                dy = screenY(tmpPointA.y);
                g.setColor(65280);
                g.fillRect(dx - 1, dy - 1, 2, 2);
            }

            for (int i = 0; i < pinnedParticles.length; i++) {
                Particle x = pinnedParticles[i];
                if (x == null) continue;

                // Bounds
                int bx1 = screenX(x.bounds.left);
                int by1 = screenY(x.bounds.top);
                int bx2 = screenX(x.bounds.right);
                int by2 = screenY(x.bounds.bottom);
                g.setColor(6710886);
                g.drawRect(bx1, by1, bx2 - bx1, by2 - by1);

                // Center and angle range
                int px = screenX(x.position.x);
                int py = screenY(x.position.y);
                int pr = scaleLength(x.radius);
                g.setColor(65535);
                int startAngle = MathUtil.toInt(x.angleA);
                int endAngle = MathUtil.toInt(x.angleB);
                g.fillRect(px - 1, py - 1, 2, 2);
                g.drawArc(px - pr, py - pr, pr * 2, pr * 2, startAngle, Math.abs(startAngle - endAngle));

                // Backing link
                g.setColor(16711935);
                g.drawLine(screenX(((LinkConstraint) constraints[x.constraintIndex].target).pointA.x),
                          screenY(((LinkConstraint) constraints[x.constraintIndex].target).pointA.y),
                          screenX(((LinkConstraint) constraints[x.constraintIndex].target).pointB.x),
                          screenY(((LinkConstraint) constraints[x.constraintIndex].target).pointB.y));

                px = screenX(x.position.x);
                py = screenY(x.position.y);

                // Last slide direction
                Vector2 dir = new Vector2(tmpDirB);
                dir.extend(MathUtil.toFixed(40));
                int dx = screenX(x.position.x + dir.x);
                int dy = screenY(x.position.y + dir.y);
                g.setColor(16776960);
                g.drawLine(px, py, dx, dy);

                // Last slide target
                dx = screenX(tmpPointB.x);
                dy = screenY(tmpPointB.y);
                g.setColor(65280);
                g.fillRect(dx - 1, dy - 1, 2, 2);
            }
        }

        // Draw strands
        for (int i = 0; i < strands.length; i++) {
            g.setColor(16711935);
            // pts must hold at least one point; its last point is drawn separately after the loop.
            int[][] pts = strands[i].points;
            for (int j = 0; j < pts.length - 1; j++) {
                int px = screenX(pts[j][0]);
                int py = screenY(pts[j][1]);
                g.drawLine(px, py, screenX(pts[j + 1][0]), screenY(pts[j + 1][1]));
                g.drawRect(px - 1, py - 1, 2, 2);
            }
            int px = screenX(pts[pts.length - 1][0]);
            int py = screenY(pts[pts.length - 1][1]);
            g.drawRect(px - 1, py - 1, 2, 2);
        }
    }

    /** Maps a world x coordinate to screen x. */
    public final int screenX(int x) {
        return offsetX + MathUtil.toInt(x);
    }

    /** Maps a world y coordinate to screen y. */
    public final int screenY(int y) {
        return offsetY + MathUtil.toInt(y);
    }

    /** Maps a world length to screen pixels. */
    public final int scaleLength(int i) {
        return MathUtil.toInt(i);
    }

    // ================================================================
    // Contact resolution: segment vs body
    // ================================================================

    /**
     * Finds a contact between a moving body and a line segment constraint.
     *
     * @param body the body to resolve
     * @param hc   the hit region referencing a LinkConstraint
     * @return true if a contact was found in this step
     */
    public static final boolean resolveSegmentContact(Body body, HitRegion hc) {
        int distProj;
        int distSeg;

        // Segment direction vector
        tmpSegment.set(((LinkConstraint) hc.target).pointB);
        tmpSegment.subtract(((LinkConstraint) hc.target).pointA);

        // With autoStep the link's stored direction and restLength are used. Otherwise both come
        // from the current endpoints, with normalizeLength's return taken as the length.
        if (autoStep) {
            tmpCandidate.set(((LinkConstraint) hc.target).offset);
            distSeg = ((LinkConstraint) hc.target).restLength;
        } else {
            tmpCandidate.set(tmpSegment);
            distSeg = tmpCandidate.normalizeLength();
        }

        tmpAxis.set(tmpCandidate);
        tmpAxis.perpendicular();

        // tmpRelative is this step's displacement: center minus offset, the start position.
        // findContactTime reads it, so it must be set before that call.
        tmpRelative.set(body.getCenter());
        tmpRelative.subtract(body.offset);
        tmpRel2.set(body.offset);
        tmpRel2.subtract(((LinkConstraint) hc.target).pointA);
        // distProj is the displacement across the line and distBody is the start position's signed
        // distance from it. Both use the axis before the flip below, so their signs stay
        // consistent.
        distProj = Vector2.dot(tmpRelative, tmpAxis);

        int distBody = Vector2.dot(tmpRel2, tmpAxis);
        // After the flip tmpAxis points from the line toward the side the body starts on, so
        // -tmpAxis * radius reaches the body's surface facing the line.
        if (distBody < 0) {
            tmpAxis.negate();
        }

        // Movement parallel to the segment: only the end points can be hit
        if (distProj == 0) {
            if (Math.abs(distBody) > body.getRadius()) {
                return false;
            }

            tmpPoint.set(body.offset);

            // Closest endpoint
            Vector2 end;
            int dx = (tmpPoint.x - ((LinkConstraint) hc.target).pointA.x);
            int dy = (tmpPoint.y - ((LinkConstraint) hc.target).pointA.y);
            // Squared distances are enough to pick the nearer end point and avoid a square root.
            int distA = MathUtil.multiply(dx, dx) + MathUtil.multiply(dy, dy);

            dx = (tmpPoint.x - ((LinkConstraint) hc.target).pointB.x);
            dy = (tmpPoint.y - ((LinkConstraint) hc.target).pointB.y);
            int distB = MathUtil.multiply(dx, dx) + MathUtil.multiply(dy, dy);

            if (distA < distB) {
                end = ((LinkConstraint) hc.target).pointA;
            } else {
                end = ((LinkConstraint) hc.target).pointB;
            }

            // Entry time against the closest endpoint
            int entryTime = findContactTime(body, end, 0);

            // No hit or not earlier than the current best
            if (entryTime < 0 || entryTime > solver.index) {
                return false;
            }

            // Active regions only report the touch through dispatch. They never become the
            // solver's contact, so no response is applied for them.
            if (hc.active) {
                hc.dispatch(body.id);
                return false;
            }
            // State 1 takes the normal from an end point or ring center to the body. State 0 below
            // is a face hit, with tmpAxis as the normal.
            solver.state = 1;
            solver.point.set(tmpPoint);
            solver.point.subtract(end);
            solver.point.normalizeLength();

            distProj = entryTime;

        } else {
            // The signed distance along tmpAxis over the step is distBody + distProj * t, so
            // tEnter and tExit are the times it equals +radius and -radius. Example: distBody 15,
            // radius 5 and distProj -20 give tEnter (5-15)/-20 = 0.5 and tExit (-5-15)/-20 = 1.0
            // of the step.
            int tEnter = MathUtil.divide(body.getRadius() - distBody, distProj);
            int tExit = MathUtil.divide(-body.getRadius() - distBody, distProj);
            // A positive distProj makes tEnter the later root, so the swap keeps tEnter as the
            // earlier time.
            if (tEnter > tExit) {
                int tmp = tEnter;
                tEnter = tExit;
                tExit = tmp;
            }

            // Contact interval outside this step
            if (tEnter > MathUtil.ONE || tExit < 0) return false;
            // The body already overlaps the line at the start of the step. If the displacement has
            // the same sign as the start distance, the body is moving away and is left alone;
            // otherwise contact is taken at time 0.
            if (tEnter < 0 && (distProj > 0) == (distBody > 0)) return false;

            if (tEnter < 0) {
                tEnter = 0;
            }

            // This contact is not earlier than the stored one. It still reports a hit without
            // recording anything, so the caller applies whichever contact the solver already
            // holds.
            if (tEnter >= solver.index) {
                return true;
            }

            // Body position at the time of contact
            Vector2 contactPt = new Vector2(tmpRelative);
            contactPt.extend(tEnter);
            contactPt.accumulate(body.offset);

            // Body surface point facing the segment
            cursor.set(tmpAxis);
            cursor.negate();
            cursor.extend(body.getRadius());
            cursor.accumulate(contactPt);

            // Surface point lies on the segment: direct hit
            if (isNear(cursor, ((LinkConstraint) hc.target).pointA, distSeg, tmpCandidate)) {
                if (hc.active) {
                    hc.dispatch(body.id);
                    return false;
                } else {
                    solver.state = 0;
                    solver.point.set(tmpAxis);

                    forceBuffer.set(tmpAxis);
                }
            } else {
                // Missed the segment itself, test the closest endpoint
                int dx = contactPt.x - ((LinkConstraint) hc.target).pointA.x;
                int dy = contactPt.y - ((LinkConstraint) hc.target).pointA.y;
                int mA = MathUtil.multiply(dx, dx) + MathUtil.multiply(dy, dy);

                dx = contactPt.x - ((LinkConstraint) hc.target).pointB.x;
                dy = contactPt.y - ((LinkConstraint) hc.target).pointB.y;
                int mB = MathUtil.multiply(dx, dx) + MathUtil.multiply(dy, dy);

                // Closest endpoint
                Vector2 end;
                if (mA < mB) {
                    end = ((LinkConstraint) hc.target).pointA;
                } else {
                    end = ((LinkConstraint) hc.target).pointB;
                }

                // The end-point time replaces tEnter, because the body reaches the line's
                // extension before it touches the end point.
                int tHit = findContactTime(body, end, 0);

                // No hit or not earlier than the current best
                if (tHit < 0 || tHit > solver.index) {
                    return false;
                }
                tEnter = tHit;

                if (hc.active) {
                    hc.dispatch(body.id);
                    return false;
                } else {
                    solver.state = 1;
                    solver.point.set(contactPt);
                    solver.point.subtract(end);
                    solver.point.normalizeLength();
                }
            }

            distProj = tEnter;
        }

        // solver.index now holds the earliest contact time found so far for this body, as a
        // fraction of ONE.
        solver.index = distProj;
        solver.body = body;
        solver.constraint = hc;

        return true;
    }

    // ================================================================
    // Contact resolution: ring vs body
    // ================================================================

    /**
     * Finds a contact between a moving body and a ring (circular) constraint.
     *
     * @param body the body to resolve
     * @param hr   the hit region referencing a RingConstraint
     * @return true if a contact was found in this step
     */
    public static final boolean resolveRingContact(Body body, HitRegion hr) {
        tmpRelative.set(body.getCenter());
        tmpRelative.subtract(body.offset);

        Vector2 direction = body.limit;
        if (direction.isZero()) return false;

        // Direction across the movement
        tmpProjected.set(direction);
        tmpProjected.perpendicular();

        // Lateral distance of the ring center from the path
        tmpOffset.set(((RingConstraint) hr.target).center);
        tmpOffset.subtract(body.offset);
        int distProj = Vector2.dot(tmpOffset, tmpProjected);

        int distRing = body.getRadius() + ((RingConstraint) hr.target).radius;
        // The path passes farther from the ring center than the combined radii, so it never
        // touches.
        if (Math.abs(distProj) > distRing) {
            return false;
        }

        int radiusProj = MathUtil.sqrt(
            MathUtil.multiply(distRing, distRing) - MathUtil.multiply(distProj, distProj));

        // Distance along the movement
        distProj = Vector2.dot(tmpOffset, direction);

        int distBody = Vector2.dot(tmpRelative, direction);
        if (distBody == 0) {
            return false;
        }

        // The entry distance over the displacement projected on limit gives the entry time as a
        // fraction of ONE, the same formula as findContactTime.
        int entryTime = MathUtil.divide(distProj - radiusProj, distBody);

        if (entryTime < 0 || entryTime > MathUtil.ONE) return false;

        // This contact is not earlier than the stored one, but it still counts as a hit for the
        // caller.
        if (entryTime >= solver.index) {
            return true;
        }

        if (hr.active) {
            hr.dispatch(body.id);
            return false;
        }

        // Body position at the time of contact
        Vector2 contactPt = new Vector2(tmpRelative);
        contactPt.extend(entryTime);
        contactPt.accumulate(body.offset);

        // Contact normal from the ring center
        contactPt.subtract(((RingConstraint) hr.target).center);
        contactPt.normalizeLength();

        solver.state = 1;
        solver.index = entryTime;
        solver.point.set(contactPt);
        solver.body = body;
        solver.constraint = hr;

        forceBuffer.set(contactPt);

        return true;
    }

    // ================================================================
    // Find contact time (body vs circle)
    // ================================================================

    /**
     * Finds the earliest time a body hits a circle.
     *
     * @return time of contact in [0, ONE] or -1 if no contact in range
     */
    public static final int findContactTime(Body body, Vector2 circleCenter, int circleRadius) {
        // Reads tmpRelative as the body's displacement, so the caller must set it first.
        // Overwrites tmpProjected and tmpOffset.
        Vector2 direction = body.limit;
        if (direction.isZero()) return -1;

        tmpProjected.set(direction);
        tmpProjected.perpendicular();

        // Lateral distance of the circle center from the path
        tmpOffset.set(circleCenter);
        tmpOffset.subtract(body.offset);
        int distTangent = Vector2.dot(tmpOffset, tmpProjected);

        int radius = body.getRadius() + circleRadius;
        if (Math.abs(distTangent) > radius) {
            return -1;
        }

        // This is the half-chord: the path enters the combined circle this far before the point
        // level with its center. With a unit limit, radius 10, lateral 6, along 20 and
        // displacement 24, radiusFwd is 8 and t0 = (20-8)/24 = 0.5 of the step.
        int radiusFwd = MathUtil.sqrt(
            MathUtil.multiply(radius, radius) - MathUtil.multiply(distTangent, distTangent));

        // Distance along the movement
        distTangent = Vector2.dot(tmpOffset, direction);

        int distPrevious = Vector2.dot(tmpRelative, direction);

        int t0 = MathUtil.divide(distTangent - radiusFwd, distPrevious);

        // Entry time outside this step
        if (t0 < 0 || t0 > MathUtil.ONE) return -1;

        return t0;
    }

    // ================================================================
    // Contact resolution: body vs body
    // ================================================================

    /**
     * Finds a contact between two bodies by sweeping the first body along
     * its movement relative to the second.
     *
     * @return true if a contact was found in this step
     */
    public static final boolean resolveBodyContact(Body body, Body other) {
        tmpRelative.set(body.getCenter());
        tmpRelative.subtract(body.offset);

        // Displacement relative to the other body within this step
        Vector2 relativeDir = new Vector2(other.getCenter());
        relativeDir.subtract(other.offset);
        // tmpRelative becomes this body's displacement minus the other's, so the sweep is relative
        // to the other body's motion. The path direction is still this body's own limit.
        tmpRelative.subtract(relativeDir);

        Vector2 direction = body.limit;
        if (direction.isZero()) return false;

        // Direction across the movement
        tmpProjected.set(direction);
        tmpProjected.perpendicular();

        // Lateral distance of the other body from the path
        tmpOffset.set(other.offset);
        tmpOffset.subtract(body.offset);
        int distProj = Vector2.dot(tmpOffset, tmpProjected);

        int distTotal = body.getRadius() + other.getRadius();
        // tmpProjected is flipped to face the other body. In this class it only reaches
        // forceBuffer for the overlay.
        if (distProj < 0) {
            tmpProjected.negate();
        }
        if (Math.abs(distProj) > distTotal) {
            return false;
        }

        int radiusProj = MathUtil.sqrt(
            MathUtil.multiply(distTotal, distTotal) - MathUtil.multiply(distProj, distProj));

        // Distance along the movement
        distProj = Vector2.dot(tmpOffset, direction);

        int distRel = Vector2.dot(tmpRelative, direction);
        if (distRel == 0) {
            return false;
        }

        int t0 = MathUtil.divide(distProj - radiusProj, distRel);

        if (t0 < 0 || t0 > MathUtil.ONE) return false;

        // Earlier than the current best
        if (t0 < solver.index) {
            // Contact normal from the other body
            solver.point.set(tmpRelative);
            solver.point.extend(t0);
            solver.point.accumulate(body.offset);
            solver.point.subtract(other.offset);
            solver.point.normalizeLength();

            // State 2 has no constraint, so applyContacts uses ONE as the scale and dispatches
            // nothing for it.
            solver.state = 2;
            solver.index = t0;
            solver.body = body;
            solver.constraint = null;

            forceBuffer.set(tmpProjected);
        }

        // Returns true even when the contact is not earlier, so the caller still applies the
        // stored one.
        return true;
    }

    // ================================================================
    // Apply contact response
    // ================================================================

    /** Applies the contact response for the contact stored in the solver. */
    private static final void applyContacts() {
        // States 0 and 1 share a response scaled by the constraint's scale and end with a dispatch
        // to it. Both therefore need solver.constraint to be set.
        switch (solver.state) {
            case 0:
            case 1: {
                tmpRelative.set(solver.body.getCenter());
                tmpRelative.subtract(solver.body.offset);

                // Position at the time of contact
                impulseBuffer.set(tmpRelative);
                // The contact position is start + displacement * t. For example, t = ONE/4 puts it
                // a quarter of the way along the step.
                impulseBuffer.extend(solver.index);
                impulseBuffer.accumulate(solver.body.offset);

                // Surface point touching the obstacle
                cursor.set(solver.point);
                cursor.negate();
                cursor.extend(solver.body.getRadius());
                cursor.accumulate(impulseBuffer);

                // Contact position pushed back by a fraction of the displacement
                impulseBuffer.set(tmpRelative);
                impulseBuffer.extend(solver.index);

                Vector2 tempVel = new Vector2(solver.body.limit);
                tempVel.negate();
                // This backs the body off by DAMPING along its travel direction from the contact
                // position, so the next sweep does not begin in contact.
                tempVel.extend(DAMPING);

                impulseBuffer.accumulate(tempVel);
                impulseBuffer.accumulate(solver.body.offset);

                // This is the velocity before the response; the overlay draws it reversed.
                normalBuffer.set(solver.body.velocity);
                forceBuffer.set(solver.point);

                // The velocity changes before the move, so the remaining travel below uses the new
                // velocity.
                solver.body.applyVelocity(solver.constraint.scale, solver.point);

                solver.body.setCenter(impulseBuffer);

                // Continue with the new velocity for the rest of the step
                Vector2 reflectedDir = new Vector2(solver.body.velocity);
                // The rest of the step runs at the new velocity. With t = ONE/4, three quarters of
                // the velocity is added.
                reflectedDir.extend(MathUtil.ONE - solver.index);

                impulseBuffer.accumulate(reflectedDir);

                // The target already includes the backed-off point, so the remaining travel is
                // measured from there.
                solver.body.applyImpulse(impulseBuffer);

                // Resolve again unless the step is almost used up
                if (Math.abs(MathUtil.ONE - solver.index) < 200) {
                    // With fewer than 200 raw fixed-point units of the step left, this body stops
                    // resolving. Otherwise the loop sweeps it again from its new position.
                    resolving = false;
                } else {
                    resolving = true;
                }

                // Save velocity for rendering
                lastImpulse.set(solver.body.velocity);

                // Dispatched after the response, so a listener sees the body already moved.
                solver.constraint.dispatch(solver.body.id);
                break;
            }

            case 2: {
                tmpRelative.set(solver.body.getCenter());
                tmpRelative.subtract(solver.body.offset);

                // Position at the time of contact
                impulseBuffer.set(tmpRelative);
                impulseBuffer.extend(solver.index);
                impulseBuffer.accumulate(solver.body.offset);

                // Surface point touching the other body
                cursor.set(solver.point);
                cursor.negate();
                cursor.extend(solver.body.getRadius());
                cursor.accumulate(impulseBuffer);

                // Contact position pushed back by a fraction of the displacement
                impulseBuffer.set(tmpRelative);
                impulseBuffer.extend(solver.index);

                Vector2 tempVel = new Vector2(solver.body.limit);
                tempVel.negate();
                tempVel.extend(DAMPING);

                impulseBuffer.accumulate(tempVel);
                impulseBuffer.accumulate(solver.body.offset);

                normalBuffer.set(solver.body.velocity);
                forceBuffer.set(solver.point);

                solver.body.applyVelocity(MathUtil.ONE, solver.point);

                solver.body.setCenter(impulseBuffer);

                // Continue with the new velocity for the rest of the step
                Vector2 reflectedDir = new Vector2(solver.body.velocity);
                reflectedDir.extend(MathUtil.ONE - solver.index);

                impulseBuffer.accumulate(reflectedDir);

                solver.body.applyImpulse(impulseBuffer);

                // Resolve again unless the step is almost used up
                if (Math.abs(MathUtil.ONE - solver.index) < 200) {
                    resolving = false;
                } else {
                    resolving = true;
                }

                // Save velocity for rendering
                lastImpulse.set(solver.body.velocity);

                break;
            }

            default:
                break;
        }
    }

    // ================================================================
    // Segment contact test
    // ================================================================

    /**
     * Tests whether a point lies on the segment starting at {@code start}
     * with the given direction and length, within CONTACT_TOLERANCE.
     */
    private static final boolean isNear(Vector2 point, Vector2 start,
                                        int length, Vector2 direction) {
        tmpDiff.set(point);
        tmpDiff.subtract(start);
        // After setRelative, x is the offset along direction and y is the offset across it, as the
        // box test below reads them.
        tmpDiff.setRelative(direction);
        // The box is widened by CONTACT_TOLERANCE (0.5 units) on every side: along from -0.5 to
        // length + 0.5, across from -0.5 to 0.5.
        int tangentMin = -CONTACT_TOLERANCE;
        int tangentMax = length + CONTACT_TOLERANCE;
        int normalMin = -CONTACT_TOLERANCE;
        int normalMax = CONTACT_TOLERANCE;

        if (tmpDiff.x >= tangentMin && tmpDiff.x <= tangentMax &&
            tmpDiff.y >= normalMin && tmpDiff.y <= normalMax) {
            return true;
        }
        return false;
    }

    // ================================================================
    // Particle system — pinned and free particles
    // ================================================================

    /**
     * Adds a pinned particle at the given position.
     *
     * @param position particle position
     * @param radius   particle radius
     * @param angleA   angle of side A
     * @param angleB   angle of side B
     * @return the index the particle gets
     */
    public final int addPinnedParticle(Vector2 position, int radius, int angleA, int angleB) {
        // Returns the index the particle would get. When the pinned array is full nothing is
        // added, and this equals its capacity.
        int idx = pinnedCount;
        initParticle(true, position, radius, angleA, angleB);
        return idx;
    }

    /**
     * Adds a free particle at the given position.
     *
     * @param position particle position
     * @param radius   particle radius
     * @param angleA   angle of side A
     * @param angleB   angle of side B
     * @return the index the particle gets
     */
    public final int addFreeParticle(Vector2 position, int radius, int angleA, int angleB) {
        int idx = freeCount;
        initParticle(false, position, radius, angleA, angleB);
        return idx;
    }

    private final void initParticle(boolean pinned, Vector2 position, int radius,
                                    int angleA, int angleB) {
        // A full array makes the add a silent no-op.
        if (pinned && pinnedCount >= pinnedParticles.length) return;
        if (!pinned && freeCount >= freeParticles.length) return;

        Particle x = null;
        if (pinned) {
            x = pinnedParticles[pinnedCount];
        } else {
            x = freeParticles[freeCount];
        }
        x.position.set(position);
        x.radius = radius;
        // Reach uses body 0's radius, so a body must be added before any particle.
        x.reach = radius + bodies[0].getRadius();
        x.angleA = angleA;
        x.angleB = angleB;

        if (pinned) {
            // Offset B from current position
            x.offsetB.set(
                MathUtil.multiply(radius,
                    MathUtil.cos(MathUtil.multiply(MathUtil.ANGLE_UNIT, angleB))),
                -MathUtil.multiply(radius,
                    MathUtil.sin(MathUtil.multiply(MathUtil.ANGLE_UNIT, angleB))));
            // offsetB is (r cos, -r sin). y is negated because screen y grows downward, so angles
            // turn counterclockwise on screen as in drawArc; angle 0 gives (radius, 0).
            x.axisB.set(x.offsetB);
            x.axisB.normalizeLength();
            x.dirB.set(x.axisB);
            // For pinned particles dirB turns one way and dirA the other. Free particles use the
            // opposite pair, matching the opposite rotation sign in slidePinned and
            // slideFreeParticles.
            x.dirB.perpendicular();

            // Offset A from current position
            x.offsetA.set(
                MathUtil.multiply(radius,
                    MathUtil.cos(MathUtil.multiply(MathUtil.ANGLE_UNIT, angleA))),
                -MathUtil.multiply(radius,
                    MathUtil.sin(MathUtil.multiply(MathUtil.ANGLE_UNIT, angleA))));
            x.axisA.set(x.offsetA);
            x.axisA.normalizeLength();
            x.dirA.set(x.axisA);
            x.dirA.oppositePerpendicular();

            // Bounds
            x.bounds.left = x.position.x - x.radius;
            x.bounds.right = x.position.x + x.radius;
            x.bounds.top = x.position.y - x.radius;
            x.bounds.bottom = x.position.y + x.radius;

            // Create the backing link constraint
            Vector2 pinA = new Vector2(position);
            // The backing link starts on side A, from the position to position + offsetA. The
            // sliding methods move it to side B and back.
            pinA.accumulate(x.offsetA);
            x.constraintIndex = addLink(position, pinA);
            pinnedCount++;
        } else {
            // Offset B from current position
            x.offsetB.set(
                MathUtil.multiply(radius,
                    MathUtil.cos(MathUtil.multiply(MathUtil.ANGLE_UNIT, angleB))),
                -MathUtil.multiply(radius,
                    MathUtil.sin(MathUtil.multiply(MathUtil.ANGLE_UNIT, angleB))));
            x.axisB.set(x.offsetB);
            x.axisB.normalizeLength();
            x.dirB.set(x.axisB);
            x.dirB.oppositePerpendicular();

            // Offset A from current position
            x.offsetA.set(
                MathUtil.multiply(radius,
                    MathUtil.cos(MathUtil.multiply(MathUtil.ANGLE_UNIT, angleA))),
                -MathUtil.multiply(radius,
                    MathUtil.sin(MathUtil.multiply(MathUtil.ANGLE_UNIT, angleA))));
            x.axisA.set(x.offsetA);
            x.axisA.normalizeLength();
            x.dirA.set(x.axisA);
            x.dirA.perpendicular();

            // Bounds
            x.bounds.left = x.position.x - x.radius;
            x.bounds.right = x.position.x + x.radius;
            x.bounds.top = x.position.y - x.radius;
            x.bounds.bottom = x.position.y + x.radius;

            // Create the backing link constraint
            Vector2 pinA = new Vector2(position);
            pinA.accumulate(x.offsetA);
            x.constraintIndex = addLink(position, pinA);
            freeCount++;
        }
    }

    // ================================================================
    // Free particles
    // ================================================================

    /**
     * Switches all free particles to side B or back to side A, pushing
     * touching bodies and moving the backing links.
     *
     * @param mirror true to switch to side B, false to switch back to side A
     */
    public final void setFreeSliding(boolean mirror) {
        if (mirror) {
            // The static flag makes a repeated switch to the same side a no-op. It lives on
            // Particle, so all simulations share it.
            if (Particle.freeSliding) return;

            slideFreeParticles(true);

            for (int i = 0; i < freeParticles.length; i++) {
                Particle x = freeParticles[i];
                if (x == null) continue;

                Vector2 solidContact = new Vector2(x.position);
                solidContact.accumulate(x.offsetB);
                constraints[x.constraintIndex].updateRegion(x.position, solidContact);
            }
            Particle.freeSliding = true;
        } else {
            if (!Particle.freeSliding) return;

            slideFreeParticles(false);

            for (int i = 0; i < freeParticles.length; i++) {
                Particle x = freeParticles[i];
                if (x == null) continue;

                Vector2 solidContact = new Vector2(x.position);
                solidContact.accumulate(x.offsetA);
                constraints[x.constraintIndex].updateRegion(x.position, solidContact);
            }
            Particle.freeSliding = false;
        }
    }

    /**
     * Pushes bodies touched by a free particle while it switches sides.
     */
    private final void slideFreeParticles(boolean mirror) {
        for (int i = 0; i < freeParticles.length; i++) {
            if (freeParticles[i] == null) continue;

            Particle x = freeParticles[i];
            Vector2 solidDist = new Vector2();

            for (int j = 0; j < bodies.length; j++) {
                Body body = bodies[j];
                if (!body.bounds.intersects(x.bounds)) continue;

                // Offset from the particle to the body
                solidDist.set(body.getCenter());
                solidDist.subtract(x.position);
                int dotA = solidDist.length();
                // dotA <= 0 skips a body centered exactly on the particle, which would divide by
                // zero below. Only bodies whose center lies within reach are pushed.
                if (dotA > body.getRadius() + x.reach || dotA <= 0) continue;

                if (dotA > x.reach) {
                    continue;
                }

                // Sine of the rotation, clamped to [-ONE, ONE]
                int dstRadius = -MathUtil.divide(body.getRadius(), dotA);
                if (Math.abs(dstRadius) > MathUtil.ONE) {
                    dstRadius = dstRadius > 0 ? MathUtil.ONE : -MathUtil.ONE;
                }

                // Cosine of the rotation
                int dotB = MathUtil.sqrt(MathUtil.ONE - MathUtil.multiply(dstRadius, dstRadius));

                // Rotate the offset
                if (!mirror) dstRadius = -dstRadius;
                // Standard rotation (x cos - y sin, x sin + y cos); switching back turns the other
                // way.
                int dx = MathUtil.multiply(solidDist.x, dotB) -
                    MathUtil.multiply(solidDist.y, dstRadius);
                int dy = MathUtil.multiply(solidDist.x, dstRadius) +
                    MathUtil.multiply(solidDist.y, dotB);
                tmpDirA.set(dx, dy);

                // Rotation keeps the length, so distMin is the body's distance from the particle.
                int distMin = tmpDirA.normalizeLength();
                // angle and the range bounds are slopes (dy/dx), not angles. Slopes order
                // correctly only within one half-plane, so dx > 0 is rejected first; free
                // particles act on the left half.
                int angle = MathUtil.divide(dy, dx);

                // Only within the particle's swept range
                int angleARange = MathUtil.divide(x.offsetA.y, x.offsetA.x);
                int angleBRange = MathUtil.divide(x.axisB.y, x.axisB.x);
                if (dx > 0 || angle > angleBRange || angle < angleARange) continue;

                // Push direction across the offset
                Vector2 normalOffset = new Vector2(tmpDirA);
                if (mirror) {
                    normalOffset.oppositePerpendicular();
                } else {
                    normalOffset.perpendicular();
                }

                // When switching back, reaching this point for the free particle at index 1 ends
                // the whole pass, so later particles and bodies get no push.
                if (i == 1 && !mirror) {
                    return;
                }

                // Stronger push closer to the center
                normalOffset.extend(
                    MathUtil.divide(MathUtil.multiply(HANDLE_RADIUS, x.reach - distMin), x.reach));

                // New body position along the target side
                if (mirror) {
                    tmpPointA.set(x.axisB);
                } else {
                    tmpPointA.set(x.axisA);
                }

                // The projection of the body's offset on the rotated direction sets how far along
                // the target side the body is placed.
                int angle2 = Vector2.dot(solidDist, tmpDirA);
                tmpPointA.extend(angle2);

                Vector2 tangent = new Vector2();
                if (mirror) {
                    tangent.set(x.dirB);
                } else {
                    tangent.set(x.dirA);
                }

                // The body is placed one radius plus CONTACT_TOLERANCE off the side, and
                // LINE_WIDTH higher on screen.
                tangent.extend(body.getRadius() + CONTACT_TOLERANCE);
                tangent.y -= LINE_WIDTH;

                tmpPointA.accumulate(x.position);
                tmpPointA.accumulate(tangent);

                // normalOffset is unit length scaled by HANDLE_RADIUS * (reach - distMin) / reach,
                // which is 30 at the center and falls to 0 at reach. Reach 40 and distMin 10 give
                // 22.5; pinOffset is then added.
                normalOffset.accumulate(x.pinOffset);
                // Velocity is applied first, then the new position.
                body.applyVelocity(normalOffset);
                body.applyImpulse(tmpPointA);
            }
        }
    }

    // ================================================================
    // Pin manipulation
    // ================================================================

    /** Sets whether a constraint is active. */
    public final void setConstraintActive(int index, boolean active) {
        // An active region only dispatches on contact and is never resolved.
        constraints[index].active = active;
    }

    /** Sets the mode flag of a constraint. */
    public final void setConstraintKind(int index, byte mode) {
        constraints[index].mode = mode;
    }

    /** Sets the trigger type and listener of a constraint. */
    public final void setConstraintType(int index, byte type, TriggerListener listener) {
        constraints[index].setMode(type, listener);
    }

    // ================================================================
    // Pinned particles
    // ================================================================

    /**
     * Switches all pinned particles to side B or back to side A, pushing
     * touching bodies and moving the backing links.
     *
     * @param mirror true to switch to side B, false to switch back to side A
     */
    public final void slidePinnedParticles(boolean mirror) {
        if (mirror) {
            if (Particle.pinnedSliding) return;

            slidePinned(true);
            for (int i = 0; i < pinnedParticles.length; i++) {
                Particle x = pinnedParticles[i];
                if (x == null) continue;

                Vector2 solidContact = new Vector2(x.position);
                solidContact.accumulate(x.offsetB);
                constraints[x.constraintIndex].updateRegion(x.position, solidContact);
            }
            Particle.pinnedSliding = true;
        } else {
            if (!Particle.pinnedSliding) return;

            slidePinned(false);

            for (int i = 0; i < pinnedParticles.length; i++) {
                Particle x = pinnedParticles[i];
                if (x == null) continue;

                Vector2 solidContact = new Vector2(x.position);
                solidContact.accumulate(x.offsetA);
                constraints[x.constraintIndex].updateRegion(x.position, solidContact);
            }
            Particle.pinnedSliding = false;
        }
    }

    /** Pushes bodies touched by a pinned particle while it switches sides. */
    private final void slidePinned(boolean mirror) {
        for (int i = 0; i < pinnedParticles.length; i++) {
            if (pinnedParticles[i] == null) continue;

            Particle x = pinnedParticles[i];
            Vector2 solidDist = new Vector2();

            for (int j = 0; j < bodies.length; j++) {
                Body body = bodies[j];
                if (!body.bounds.intersects(x.bounds)) continue;

                // Offset from the particle to the body
                solidDist.set(body.getCenter());
                solidDist.subtract(x.position);
                int dotA = solidDist.length();
                if (dotA > body.getRadius() + x.reach || dotA <= 0) continue;

                if (dotA > x.reach) {
                    continue;
                }

                // Sine of the rotation, clamped to [-ONE, ONE]
                int dstRadius = MathUtil.divide(body.getRadius(), dotA);
                if (Math.abs(dstRadius) > MathUtil.ONE) {
                    dstRadius = dstRadius > 0 ? MathUtil.ONE : -MathUtil.ONE;
                }

                // Cosine of the rotation
                int dotB = MathUtil.sqrt(MathUtil.ONE - MathUtil.multiply(dstRadius, dstRadius));

                // Rotate the offset
                if (!mirror) dstRadius = -dstRadius;
                int dx = MathUtil.multiply(solidDist.x, dotB) -
                    MathUtil.multiply(solidDist.y, dstRadius);
                int dy = MathUtil.multiply(solidDist.x, dstRadius) +
                    MathUtil.multiply(solidDist.y, dotB);
                tmpDirB.set(dx, dy);

                int distMin = tmpDirB.normalizeLength();
                int angle = MathUtil.divide(dy, dx);

                // Only within the particle's swept range
                int angleARange = MathUtil.divide(x.offsetA.y, x.offsetA.x);
                int angleBRange = MathUtil.divide(x.axisB.y, x.axisB.x);
                // Pinned particles act on the right half (dx >= 0), with the slope range reversed:
                // angleBRange <= angle <= angleARange.
                if (dx < 0 || angle > angleARange || angle < angleBRange) continue;

                // Push direction across the offset
                Vector2 normalOffset = new Vector2(tmpDirB);
                if (mirror) {
                    normalOffset.perpendicular();
                } else {
                    normalOffset.oppositePerpendicular();
                }

                // Stronger push closer to the center
                normalOffset.extend(
                    MathUtil.divide(MathUtil.multiply(HANDLE_RADIUS, x.reach - distMin), x.reach));

                // New body position along the target side
                if (mirror) {
                    tmpPointB.set(x.axisB);
                } else {
                    tmpPointB.set(x.axisA);
                }

                int angle2 = Vector2.dot(solidDist, tmpDirB);
                tmpPointB.extend(angle2);

                Vector2 tangent = new Vector2();
                if (mirror) {
                    tangent.set(x.dirB);
                } else {
                    tangent.set(x.dirA);
                }

                tangent.extend(body.getRadius() + CONTACT_TOLERANCE);
                tangent.y -= LINE_WIDTH;

                tmpPointB.accumulate(x.position);
                tmpPointB.accumulate(tangent);

                normalOffset.accumulate(x.pinOffset);
                body.applyVelocity(normalOffset);
                body.applyImpulse(tmpPointB);
            }
        }
    }
}
