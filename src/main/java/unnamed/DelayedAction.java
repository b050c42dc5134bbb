package unnamed;

public final class DelayedAction {
	public PinballCanvas game;
	public long duration;
	public long elapsed;

	public DelayedAction(PinballCanvas game) {
		this.game = game;
	}

	public final void start(long ms) {
		this.duration = ms;
		this.elapsed = 0L;
	}

	// called once per frame of play; stops counting when the time is up
	public final void tick() {
		if (this.elapsed < this.duration) {
			this.elapsed += this.game.lastFrameMs;
		}
	}

	// true when the seconds left lie between a and b
	public final boolean inRange(int a, int b) {
		// Whole seconds, truncated toward zero: 1600 ms left reads 1, and a last frame that
		// overshoots the duration still reads 0.
		long left = (this.duration - this.elapsed) / 1000L;
		return left >= a && left <= b;
	}
}
