/*
 * Travel state for one runner on a PathController: the body, its signed speed along the path, the
 * previous speed, the index of the point being headed for, and the direction. finish turns this
 * back into free motion.
 */
package unnamed;

public final class RunnerState {
	public Body runner;
	public int remaining;
	public int lastDistance;
	public int segment;
	public byte direction;
	private final PathController owner;

	public RunnerState(PathController owner, final Body runner, final int remaining,
			final int lastDistance) {
		this.owner = owner;
		this.runner = runner;
		this.remaining = remaining;
		this.lastDistance = lastDistance;
		this.segment = 1;
	}

	// Sends the runner off along the last segment it travelled
	public final void finish() {
		final Vector2 vector2 = new Vector2();
		// moveRunner reports an exit only after segment leaves the valid range, so one of these
		// branches applies. The exit velocity points outward along the end segment, with the path
		// speed as its length.
		if (this.segment > owner.points.length - 1) {
			vector2.set(owner.points[owner.points.length - 1][0],
					owner.points[owner.points.length - 1][1]);
			vector2.subtract(new Vector2(owner.points[owner.points.length - 2][0],
					owner.points[owner.points.length - 2][1]));
		} else if (this.segment < 0) {
			vector2.set(owner.points[0][0], owner.points[0][1]);
			vector2.subtract(new Vector2(owner.points[1][0], owner.points[1][1]));
		}
		vector2.normalizeLength();
		vector2.extend(Math.abs(this.remaining));
		this.runner.velocity.set(vector2);
		this.runner.height = 0;
		this.runner.onPathExit();
	}
}
