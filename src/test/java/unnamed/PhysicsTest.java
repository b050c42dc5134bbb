/*
 * Tests the fixed-point physics of ClothSimulation and the arithmetic in MathUtil. The test object
 * passes itself as the TriggerListener of each simulation and turns every callback into a string
 * in events, so assertions can check which contacts and path entries or exits happened, and in
 * what order. The helpers px and at scale double coordinates into fixed point by MathUtil.ONE, and
 * x and y scale body 0's position back. Body 0 is always the ball being tracked, and y grows
 * downward: balls dropped at y 40 fall onto lines at y 100.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

public class PhysicsTest implements TriggerListener {

    /**
     * JUnit builds a new instance for each test, so this list starts empty every time;
     * flipperTable and rampTable rely on that to spot the first callback.
     */
    private final Vector events = new Vector();

    /**
     * The event byte is dropped, so tests can tell contacts apart only by body and constraint
     * index.
     */
    public void onTrigger(byte event, int bodyIndex, int constraintIndex) {
        events.addElement("hit " + bodyIndex + " " + constraintIndex);
    }

    /**
     * All four values are kept so the ramp tests can compare the exact entry and exit sequence.
     */
    public void onTriggerExtra(byte event, int bodyIndex, int slot, int end) {
        events.addElement("path " + event + " " + bodyIndex + " " + slot + " " + end);
    }

    /**
     * The cast truncates toward zero; with the 4096 scale that fixedPointArithmetic expects,
     * px(95.3) = 390348.
     */
    private static int px(double v) {
        return (int) (v * MathUtil.ONE);
    }

    private static Vector2 at(double x, double y) {
        return new Vector2(px(x), px(y));
    }

    private static double x(ClothSimulation t) {
        return t.getBodyPosition(0).x / (double) MathUtil.ONE;
    }

    private static double y(ClothSimulation t) {
        return t.getBodyPosition(0).y / (double) MathUtil.ONE;
    }

    /**
     * These flags are static and outlive a single test, so they are cleared before each one to
     * give every test the same starting state.
     */
    @Before
    public void lowerFlippers() {
        Particle.pinnedSliding = false;
        Particle.freeSliding = false;
    }

    // ---- collisions ----

    @Test
    public void ballFallingOnLineBouncesAndDoesNotPassThrough() {
        // The first constructor argument matches the number of addBody calls in every test here.
        ClothSimulation t = new ClothSimulation(1, 1, 0, 0, 0, this);
        t.addBody(at(100, 40), MathUtil.toFixed(5), null);
        t.addLink(at(0, 100), at(200, 100));
        boolean bounced = false;
        for (int i = 0; i < 150; i++) {
            t.step();
            // With radius 5 and the line at 100, a centre below 95 would mean overlap; checking
            // every step catches even one frame of it.
            assertTrue("inside the line at step " + i + ": " + y(t), y(t) <= 95.0);
            // Records whether the ball moved upward (negative y) at any step after the first
            // contact callback.
            bounced |= !events.isEmpty() && t.getBody(0).velocity.y < 0;
        }
        assertTrue(bounced);
        assertTrue("hit 0 0".equals(events.firstElement()));
        assertTrue("comes to rest on the line: " + y(t), y(t) > 94.0);
    }

    @Test
    public void ballHittingCircleBumperIsDeflected() {
        ClothSimulation t = new ClothSimulation(1, 1, 0, 0, 0, this);
        t.addBody(at(103, 40), MathUtil.toFixed(5), null);
        t.addRing(at(100, 100), MathUtil.toFixed(10));
        for (int i = 0; i < 25; i++) {
            t.step();
            double dx = x(t) - 100, dy = y(t) - 100;
            // 14.95 is the bumper radius 10 plus the ball radius 5, less 0.05 of slack for
            // fixed-point rounding.
            assertTrue("inside the bumper at step " + i, Math.sqrt(dx * dx + dy * dy) >= 14.95);
        }
        // A single callback shows the contact was reported once, not on every step of the touch.
        assertEquals(1, events.size());
        assertTrue("thrown to the right: " + x(t), x(t) > 130);
    }

    @Test
    public void bumperHitAfterTwoBallsMetStillCounts() {
        ClothSimulation t = new ClothSimulation(3, 1, 0, 0, 0, this);
        t.addBody(at(103, 40), MathUtil.toFixed(5), null);
        t.addBody(at(400, 40), MathUtil.toFixed(5), at(3, 0));
        t.addBody(at(430, 40), MathUtil.toFixed(5), at(-3, 0));
        t.addRing(at(100, 100), MathUtil.toFixed(10));
        for (int i = 0; i < 25; i++) {
            t.step();
        }
        // A negative x velocity on body 1, which started moving right, shows the ball-to-ball
        // collision happened.
        assertTrue("the two balls met", t.getBody(1).velocity.x < 0);
        // The ball-to-ball collision produces no callback, so the only entry is the bumper hit by
        // body 0.
        assertEquals("[hit 0 0]", events.toString());
        assertTrue("thrown to the right: " + x(t), x(t) > 130);
    }

    @Test
    public void ballStartingSlightlyInsideLineRollsOn() {
        ClothSimulation t = new ClothSimulation(1, 1, 0, 0, 0, this);
        // The centre starts at 95.3, so the ball overlaps the line by 0.3 units from the first
        // step.
        t.addBody(at(50, 95.3), MathUtil.toFixed(5), at(3, 0));
        t.addLink(at(0, 100), at(400, 100));
        for (int i = 0; i < 20; i++) {
            t.step();
        }
        assertTrue("ball held by the line: " + x(t), x(t) > 100);
        // The ball must neither sink deeper than it started nor be thrown more than about one unit
        // upward.
        assertTrue(y(t) <= 95.3 && y(t) > 94);
    }

    // ---- flippers: pinned = left, the two free ones = right ----

    private ClothSimulation flipperTable(double ballX) {
        ClothSimulation t = new ClothSimulation(1, 0, 1, 2, 0, this);
        // The ball sits 12 units right of the pinned pivot at 50 (x 62) or 12 left of the free one
        // at 150 (x 138), 10 above the flippers. The loop stops at the first contact or after 30
        // steps.
        t.addBody(at(ballX, 190), MathUtil.toFixed(5), null);
        t.addPinnedParticle(at(50, 200), MathUtil.toFixed(30), MathUtil.toFixed(-30), MathUtil.toFixed(30));
        t.addFreeParticle(at(150, 200), MathUtil.toFixed(30), MathUtil.toFixed(210), MathUtil.toFixed(150));
        t.addFreeParticle(at(300, 40), MathUtil.toFixed(30), MathUtil.toFixed(210), MathUtil.toFixed(150));
        // let the ball land on the flipper at rest
        for (int i = 0; i < 30 && events.isEmpty(); i++) {
            t.step();
        }
        assertFalse("ball never reached the flipper", events.isEmpty());
        return t;
    }

    @Test
    public void raisedLeftFlipperPushesBallUp() {
        ClothSimulation t = flipperTable(62);
        // No step runs before the checks, so raising the flipper has to change the ball's velocity
        // at once: upward faster than 5 units and toward the table's middle.
        t.slidePinnedParticles(true);
        assertTrue(t.getBody(0).velocity.y < px(-5));
        assertTrue(t.getBody(0).velocity.x > 0);
        for (int i = 0; i < 8; i++) {
            t.step();
        }
        assertTrue("ball did not fly up: " + y(t), y(t) < 150);
    }

    @Test
    public void raisedRightFlipperPushesBallUp() {
        ClothSimulation t = flipperTable(138);
        t.setFreeSliding(true);
        assertTrue(t.getBody(0).velocity.y < px(-5));
        assertTrue(t.getBody(0).velocity.x < 0);
        for (int i = 0; i < 8; i++) {
            t.step();
        }
        assertTrue("ball did not fly up: " + y(t), y(t) < 150);
    }

    // ---- ramp path ----

    private ClothSimulation rampTable(double speed) {
        ClothSimulation t = new ClothSimulation(1, 0, 0, 0, 1, this);
        // The strand's five points run (100,200), (100,180), (100,160), (130,160), (160,170), with
        // heights rising from 0 to 4. The ball starts below the first point and moves up into it.
        t.addBody(at(100, 230), MathUtil.toFixed(5), at(0, -speed));
        int[] coords = {px(100), px(200), px(100), px(180), px(100), px(160),
                px(130), px(160), px(160), px(170)};
        int[] heights = {0, px(1), px(2), px(3), px(4)};
        assertEquals(0, t.addStrand(coords, heights));
        return t;
    }

    @Test
    public void pathCarriesBallFromStartToEnd() {
        ClothSimulation t = rampTable(10);
        boolean carried = false;
        for (int i = 0; i < 80 && events.size() < 2; i++) {
            t.step();
            // The ball counts as carried if it was frozen at any step while on the path.
            carried |= t.getBody(0).frozen;
        }
        assertTrue(carried);
        assertEquals("path 0 0 0 0", events.elementAt(0));
        // The last field goes from 0 to 1: the ball entered at the start and left at the end.
        assertEquals("path 1 0 0 1", events.elementAt(1));
        assertFalse(t.getBody(0).frozen);
        assertEquals(160, x(t), 0.01);
        assertEquals(170, y(t), 0.01);
        // Both velocity components are positive, matching the direction of the last segment, from
        // (130,160) to (160,170).
        assertTrue(t.getBody(0).velocity.x > 0 && t.getBody(0).velocity.y > 0);
        t.step();
        assertTrue("ball moves on after the release", x(t) > 162);
    }

    @Test
    public void slowBallRollsBackOutOfThePathStart() {
        // At speed 7 instead of 10, the exit event has a last field of 0, so the ball leaves at
        // the start. Positive y velocity means it rolls back down.
        ClothSimulation t = rampTable(7);
        for (int i = 0; i < 80 && events.size() < 2; i++) {
            t.step();
        }
        assertEquals("path 0 0 0 0", events.elementAt(0));
        assertEquals("path 1 0 0 0", events.elementAt(1));
        assertTrue(t.getBody(0).velocity.y > 0);
    }

    // ---- fixed point ----

    @Test
    public void fixedPointArithmetic() {
        assertEquals(2048, MathUtil.parse("0.5"));
        assertEquals(-49152, MathUtil.parse("-12"));
        assertEquals(0, MathUtil.parse("0"));
        // 0.7 × 4096 = 2867.2, which truncates to 2867.
        assertEquals(2867, MathUtil.parse("0.7"));
        assertEquals(-7, MathUtil.toInt(MathUtil.toFixed(-7)));
        // 415 × 4096 + 4095 is just below 416 × 4096, so toInt drops the fraction.
        assertEquals(415, MathUtil.toInt(MathUtil.toFixed(415) + 4095));

        assertEquals(MathUtil.parse("-1.5"), MathUtil.multiply(MathUtil.toFixed(3), MathUtil.parse("-0.5")));
        // The raw product 1638400 × 1228800 is far beyond the int range, so this checks that
        // multiply copes with large operands.
        assertEquals(MathUtil.toFixed(120000), MathUtil.multiply(MathUtil.toFixed(400), MathUtil.toFixed(300)));
        assertEquals(MathUtil.parse("-75"), MathUtil.divide(MathUtil.toFixed(300), MathUtil.toFixed(-4)));
        // 4096 / 3 = 1365.33, which truncates to 1365.
        assertEquals(1365, MathUtil.divide(MathUtil.ONE, MathUtil.toFixed(3)));
        assertEquals(MathUtil.toFixed(2), MathUtil.divide(MathUtil.toFixed(-480), MathUtil.toFixed(-240)));

        assertEquals(MathUtil.toFixed(300), MathUtil.sqrt(MathUtil.toFixed(90000)));
        // √2 × 4096 ≈ 5792.6, with a tolerance of 1.
        assertEquals(5792, MathUtil.sqrt(MathUtil.toFixed(2)), 1);
        assertEquals(0, MathUtil.sqrt(0));

        // Scaling degrees by ANGLE_UNIT gives the angle argument; sin 30° = 0.5 → 2048, within 20.
        assertEquals(2048, MathUtil.sin(MathUtil.multiply(MathUtil.ANGLE_UNIT, MathUtil.toFixed(30))), 20);
        assertEquals(-4096, MathUtil.sin(MathUtil.multiply(MathUtil.ANGLE_UNIT, MathUtil.toFixed(-90))), 5);
        assertEquals(-4096, MathUtil.cos(MathUtil.multiply(MathUtil.ANGLE_UNIT, MathUtil.toFixed(180))), 5);
        assertEquals(4096, MathUtil.cos(0));

        Vector2 v = new Vector2(MathUtil.toFixed(-300), MathUtil.toFixed(400));
        // The vector (-300,400) has length 500. normalizeLength returns that length and scales v
        // to unit length: -0.6 × 4096 ≈ -2458 and 0.8 × 4096 ≈ 3277.
        assertEquals(MathUtil.toFixed(500), v.normalizeLength());
        assertEquals(-2458, v.x, 1);
        assertEquals(3277, v.y, 1);
    }
}
