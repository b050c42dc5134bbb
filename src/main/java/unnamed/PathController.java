/*
 * Moves bodies along a polyline path whose two ends are trigger rings on the cloth board. init
 * builds the points and per-point heights, then registers this object as the listener on both
 * rings. A trigger from an enabled ring, with the body moving in negative y, claims one of three
 * runner slots and snaps the body to that end. updateRunners must then run each tick. moveRunner
 * advances each runner by its signed speed, and once a runner passes either end it is released
 * with a velocity along the end segment and an exit event is sent.
 */
package unnamed;

public final class PathController implements TriggerListener {
	public ClothSimulation board;
	public int slot;
	public int[][] points;
	public int[] targets;
	public boolean[] enabled;
	/**
	 * Up to three bodies can ride the path at once; a null entry is a free slot.
	 */
	public RunnerState[] runners;
	public Vector2[] anchors;
	/**
	 * Constraints of the start and end rings; tryEnter compares the triggering constraint against
	 * these by reference to decide which end was hit.
	 */
	public HitRegion[] endpoints;

	public PathController(ClothSimulation board, int slot) {
		this.runners = new RunnerState[3];
		this.anchors = new Vector2[2];
		this.endpoints = new HitRegion[2];
		this.enabled = new boolean[2];
		this.slot = slot;
		this.board = board;
		this.enabled[0] = true;
		this.enabled[1] = true;
	}

	// coords holds one x/y pair per path point, targetValues one value per point
	public final void init(int[] coords, int[] targetValues) {
		// Needs at least two points, because the last point and, on entry from the end, the
		// second-last are read. An odd trailing coordinate is dropped, and targetValues needs one
		// entry per point since it is indexed by segment.
		this.points = new int[coords.length / 2][2];
		for (int i = 0; i < this.points.length; ++i) {
			this.points[i][0] = coords[i * 2];
			this.points[i][1] = coords[i * 2 + 1];
		}
		this.targets = new int[targetValues.length];
		for (int i = 0; i < targetValues.length; ++i) {
			this.targets[i] = targetValues[i];
		}
		for (int i = 0; i < this.anchors.length; ++i) {
			this.anchors[i] = new Vector2();
		}
		this.anchors[0].set(this.points[0][0], this.points[0][1]);
		this.anchors[1].set(this.points[this.points.length - 1][0],
				this.points[this.points.length - 1][1]);
		final int startRing = this.board.addRing(this.anchors[0], MathUtil.toFixed(2));
		final int endRing = this.board.addRing(this.anchors[1], MathUtil.toFixed(2));
		this.endpoints[0] = this.board.getConstraint(startRing);
		this.endpoints[1] = this.board.getConstraint(endRing);
		// Type 0 with this as listener routes ring triggers to onTrigger, which calls tryEnter.
		this.board.setConstraintType(startRing, (byte) 0, this);
		this.board.setConstraintType(endRing, (byte) 0, this);
		this.board.setConstraintActive(startRing, true);
		this.board.setConstraintActive(endRing, true);
	}

	public final void setEnabled(final int end, final boolean value) {
		this.enabled[end] = value;
	}

	private final void tryEnter(Body runner, HitRegion constraint) {
		// Only bodies with negative y velocity are captured; others pass through the ring
		// untouched.
		if (runner.velocity.y >= 0) {
			return;
		}
		// The first free slot wins, and with all three taken the body is not captured. A disabled
		// ring returns before the slot is filled.
		for (int i = 0; i < this.runners.length; ++i) {
			if (this.runners[i] == null) {
				int end;
				if (constraint == this.endpoints[0] && this.enabled[0]) {
					this.runners[i] = new RunnerState(this, runner,
							runner.velocity.length(), 0);
					runner.setCenter(new Vector2(this.points[0][0], this.points[0][1]));
					runner.height = this.targets[0];
					// segment is the index of the point being headed for: entry at point 0 heads
					// for point 1, and entry at the last point heads for the one before it.
					this.runners[i].segment = 1;
					this.runners[i].direction = 1;
					end = 0;
				} else {
					if (constraint != this.endpoints[1] || !this.enabled[1]) {
						return;
					}
					this.runners[i] = new RunnerState(this, runner,
							runner.velocity.length(), 0);
					runner.setCenter(new Vector2(this.points[this.points.length - 1][0],
							this.points[this.points.length - 1][1]));
					runner.height = this.targets[this.points.length - 1];
					this.runners[i].segment = this.points.length - 2;
					this.runners[i].direction = -1;
					end = 1;
				}
				// Event 0 announces entry, with end 0 for the start ring and 1 for the end ring.
				EventDispatcher.getInstance().onTriggerExtra((byte) 0,
						runner.id, this.slot, end);
				runner.onPathEnter();
				break;
			}
		}
	}

	// Returns the end the runner left by (0 start, 1 end), or -1 while it stays on the path
	public final int moveRunner(final RunnerState runnerState) {
		// remaining is a signed speed along the path; its previous value is kept so that a drop
		// through zero can be detected below.
		runnerState.lastDistance = runnerState.remaining;
		final Vector2 position = runnerState.runner.getCenter();
		final Vector2 vector2 = new Vector2();
		vector2.set(this.points[runnerState.segment][0],
				this.points[runnerState.segment][1]);
		vector2.subtract(position);
		vector2.normalizeLength();
		// The gravity component along the unit vector toward the next point sets this tick's speed
		// change. Its sign then comes from whether that point has a smaller y than the body.
		int step = Vector2.dot(ClothSimulation.GRAVITY, vector2);
		int delta = 0;
		if (this.points[runnerState.segment][1] < position.y) {
			delta = -Math.abs(step);
		} else {
			delta = Math.abs(step);
		}
		// Once the speed exceeds HIT_RADIUS in magnitude, a non-negative delta is flipped, so a
		// fast runner gains no more speed here.
		if ((Math.abs(runnerState.remaining) > ClothSimulation.HIT_RADIUS)
				&& (delta >= 0)) {
			delta = -delta;
		}
		step = 0;
		runnerState.remaining += delta;
		// When the speed drops through zero the runner turns round and segment steps back to the
		// point just passed. For example, heading for point 3 with direction 1 becomes heading for
		// point 2 with direction -1.
		if ((runnerState.lastDistance >= 0) && (runnerState.remaining <= 0)) {
			runnerState.direction = (byte) -runnerState.direction;
			if (runnerState.direction == -1) {
				final RunnerState runnerState2 = runnerState;
				--runnerState2.segment;
			} else if (runnerState.direction == 1) {
				final RunnerState runnerState3 = runnerState;
				++runnerState3.segment;
			}
		}
		// Spends |remaining| as distance. Each gap shorter than what is left is consumed whole,
		// snapping the body and its height to that point, until the leftover is shorter than the
		// next gap.
		for (int left = Math.abs(runnerState.remaining); left > 0; left -= step) {
			vector2.set(this.points[runnerState.segment][0],
					this.points[runnerState.segment][1]);
			vector2.subtract(position);
			step = vector2.length();
			if (step < left) {
				runnerState.runner.setCenter(new Vector2(
						this.points[runnerState.segment][0],
						this.points[runnerState.segment][1]));
				runnerState.runner.height = this.targets[runnerState.segment];
				runnerState.segment += runnerState.direction;
				// Stepping past either end reports the exit and leaves segment out of range, which
				// finish uses to choose the exit direction.
				if (runnerState.segment > this.points.length - 1) {
					return 1;
				}
				if (runnerState.segment < 0) {
					return 0;
				}
			} else {
				// Partial move: with 3 units left and a 12-unit gap, fraction is a quarter, so the
				// body and its height each move a quarter of the way toward the next point.
				final int fraction = MathUtil.divide(left, step);
				final int dx = MathUtil.multiply(fraction,
						this.points[runnerState.segment][0] - position.x);
				final int dy = MathUtil.multiply(fraction,
						this.points[runnerState.segment][1] - position.y);
				runnerState.runner.setCenter(new Vector2(position.x + dx, position.y + dy));
				runnerState.runner.height += MathUtil.multiply(fraction, this.targets[runnerState.segment]
						- runnerState.runner.height);
				return -1;
			}
		}
		return -1;
	}

	public final void updateRunners() {
		for (int i = 0; i < this.runners.length; ++i) {
			if (this.runners[i] != null) {
				// A non-negative result means the runner left by that end. The body is read before
				// finish, the slot is cleared for reuse, and event 1 reports the exit.
				final int end = this.moveRunner(this.runners[i]);
				if (end >= 0) {
					final Body runner = this.runners[i].runner;
					this.runners[i].finish();
					this.runners[i] = null;
					EventDispatcher.getInstance().onTriggerExtra((byte) 1,
							runner.id, this.slot, end);
				}
			}
		}
	}

	/**
	 * The event code is ignored; every trigger from the two registered rings is treated as a
	 * possible entry.
	 */
	public final void onTrigger(final byte event, final int bodyIndex, final int constraintIndex) {
		this.tryEnter(this.board.getBody(bodyIndex), this.board.getConstraint(constraintIndex));
	}

	public final void onTriggerExtra(final byte event, final int bodyIndex, final int targetIndex,
			final int detail) {
	}
}
