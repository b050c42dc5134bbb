/*
 * Holds the turn and round state of a pinball game and drives its switches, sprites, sequences and
 * screens through the PinballCanvas. A current group, 0 to 3, or 4 meaning all, selects which
 * switch is lit. Each real group has seven slots in a visited grid, a current pick, and two pair
 * values that add to combo when the pick lands on them. It also keeps three capped queues and
 * clamped energy, fill and wear meters. resetTurn clears the turn-scoped counters.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

public final class TurnController {
	public PinballCanvas game;
	public int score;
	public boolean paused;
	public boolean halted;
	public int moves;
	public int timer;
	public boolean boosted;
	public boolean active;
	public boolean locked;
	public DelayedAction[] delays;
	public int level;
	public int difficulty;
	public boolean pending;
	public boolean ready;
	public int streak;
	public boolean muted;
	public int phase;
	/**
	 * Three 20-slot int queues where -1 means empty. Each count keeps rising past 20, so it counts
	 * calls, but only the first 20 values are stored.
	 */
	public int[] queueOne;
	public int[] queueTwo;
	public int[] queueThree;
	public int countOne;
	public int countTwo;
	public int countThree;
	public int step;
	/**
	 * Visited flags, 4 groups by 7 slots; a value of 1 marks a visited slot.
	 */
	public byte[][] grid;
	public final byte[][] defaultPairs = new byte[][] { { 0, 3 }, { 2, 4 },
			{ 0, 6 }, { 1, 5 } };
	/**
	 * Per-instance copy of defaultPairs, so consumePair's -1 writes leave the defaults intact.
	 */
	public byte[][] pairs;
	public Random random;
	public int current;
	public byte[] picks;
	public int attempts;
	public int combo;
	public int placed;
	public int actions;
	public boolean skipNext;
	public int charge;
	public int progress;
	public boolean done;
	public boolean started;
	public byte lastAction;
	public int mark;
	public int delta;
	public int energy;
	public byte lastDirection;
	public boolean flashing;
	public boolean reserved;
	public boolean alert;
	public byte[] wear;
	public byte[] fill;
	public int lastSpawn;
	public int cooldown;
	public boolean cheat;
	public boolean freeCamera;
	public boolean mirrored;
	public boolean special;
	public boolean bonusActive;
	public boolean codeMatched;
	public boolean codeBlink;
	public boolean ballLost;
	public boolean waitingForLaunch;
	public int ballNumber = 1;
	public byte selectedStage;
	public int displayValue;
	public int jackpot;
	public int timeBonus;

	public TurnController(final PinballCanvas game) {
		this.paused = false;
		this.halted = false;
		this.moves = 0;
		this.timer = 0;
		this.boosted = false;
		this.active = true;
		this.locked = false;
		this.level = 1;
		this.difficulty = 3;
		this.pending = false;
		this.ready = false;
		this.streak = 0;
		this.muted = false;
		this.phase = 0;
		this.attempts = 8;
		this.actions = -1;
		this.game = game;
		this.delays = new DelayedAction[3];
		this.game.ball = null;
		this.game.gateIndex = 0;
		this.game.gateValue = 0;
		this.game.spawnTier = 0;
		this.queueOne = new int[20];
		this.queueTwo = new int[20];
		this.queueThree = new int[20];
		this.resetQueueOneAndTwo();
		this.resetQueueThree();
		this.step = 1;
		this.attempts = 0;
		this.grid = new byte[4][7];
		this.random = new Random();
		this.current = 0;
		// Picks start at -1; only the current group gets a random slot, from randomizeChoice.
		this.picks = new byte[4];
		for (int i = 0; i < this.picks.length; ++i) {
			this.picks[i] = -1;
		}
		this.randomizeChoice();
		this.skipNext = false;
		this.charge = 0;
		this.pairs = new byte[this.defaultPairs.length][this.defaultPairs[0].length];
		for (int i = 0; i < this.pairs.length; ++i) {
			for (int j = 0; j < this.pairs[i].length; ++j) {
				this.pairs[i][j] = this.defaultPairs[i][j];
			}
		}
		this.wear = new byte[4];
		this.fill = new byte[4];
	}

	public final void resetQueueOneAndTwo() {
		for (int i = 0; i < 20; ++i) {
			this.queueOne[i] = -1;
			this.queueTwo[i] = -1;
		}
		this.countOne = 0;
		this.countTwo = 0;
	}

	public final void enqueueOne(final int value) {
		if (this.countOne < 20) {
			this.queueOne[this.countOne] = value;
		}
		++this.countOne;
	}

	public final void enqueueTwo(final int value) {
		if (this.countTwo < 20) {
			this.queueTwo[this.countTwo] = value;
		}
		++this.countTwo;
	}

	public final void enqueueThree(final int value) {
		if (this.countThree < 20) {
			this.queueThree[this.countThree] = value;
		}
		++this.countThree;
	}

	public final void resetQueueThree() {
		for (int i = 0; i < 20; ++i) {
			this.queueThree[i] = -1;
		}
		this.countThree = 0;
	}

	public final void resetTurn() {
		this.combo = 0;
		// skipNext keeps step for exactly one turn: the flag is cleared here instead of step being
		// reset.
		if (!this.skipNext) {
			this.step = 1;
		} else {
			this.skipNext = false;
		}
		this.placed = 0;
		this.actions = 0;
		this.charge = 0;
		this.progress = 0;
		if (this.flashing) {
			this.flashing = false;
		}
	}

	/**
	 * True only for a slot marked 1; groups above 4 give false.
	 */
	public final boolean isVisited(final int group, final byte index) {
		if (group > 4) {
			return false;
		}
		if (this.grid[group][index] == 1) {
			return true;
		}
		return false;
	}

	public final void setCurrent(final byte current) {
		// Group 4 has no single switch. Only a real group's switch is dimmed to state 2, and the
		// newly selected one is lit with state 4.
		if ((this.current != 4) && (this.game.switches != null)
				&& (this.game.switches[this.current] != null)) {
			this.game.switches[this.current].setState((byte) 2);
		}
		this.current = current;
		if (this.current != 4) {
			if ((this.game.switches != null)
					&& (this.game.switches[this.current] != null)) {
				this.game.switches[this.current].setState((byte) 4);
			}
			for (int i = 0; i < this.game.specials.length; ++i) {
				if (this.game.specials[i] != null) {
					this.game.specials[i].setState((byte) 2);
				}
			}
			// pick a random slot not yet visited in this group
			final Vector vector = new Vector();
			// Slot indices go into the Vector as strings and are parsed back. If all seven are
			// visited, the pick stays unchanged.
			for (int j = 0; j < 7; ++j) {
				if (!this.isVisited(current, (byte) j)) {
					vector.addElement("" + j);
				}
			}
			if (vector.size() > 0) {
				this.setChoice(current, (byte) Integer.parseInt((String) vector
						.elementAt(Math.abs(this.random.nextInt()) % vector.size())));
			}
		}
		// actions counts each change of group, here and in switchState; resetTurn zeroes it.
		++this.actions;
	}

	public final void setChoice(final int group, final byte choice) {
		this.picks[group] = choice;
	}

	public final void chooseNext(final int group) {
		if (group == 4) {
			return;
		}
		// hasPair and consumePair use the current group's pick, not the pick of the group passed
		// in.
		if (this.hasPair()) {
			this.consumePair();
		}
		this.markVisited(group, this.picks[group]);
		// move on to the next unvisited slot, wrapping around
		for (int i = 1; i < 7; ++i) {
			// Tries pick+1 through pick+6 modulo 7. For example, pick 5 with slot 6 visited tries
			// 6 and then 0. If all are visited, the pick stays and placed is not counted.
			if (this.picks[group] + i < 7) {
				if (!this.isVisited(group, (byte) (this.picks[group] + i))) {
					this.setChoice(group, (byte) (this.picks[group] + i));
					++this.placed;
					break;
				}
			} else if (!this.isVisited(group, (byte) (this.picks[group] + i - 7))) {
				this.setChoice(group, (byte) (this.picks[group] + i - 7));
				++this.placed;
				break;
			}
		}
	}

	public final void markVisited(final int group, final int index) {
		this.grid[group][index] = 1;
	}

	public final void randomizeChoice() {
		this.setChoice(this.current, (byte) (Math.abs(this.random.nextInt()) % 7));
	}

	public final void increaseCharge() {
		if (this.charge < 5) {
			++this.charge;
		}
	}

	public final void advanceProgress() {
		++this.progress;
	}

	private final void consumePair() {
		++this.attempts;
		++this.combo;
		// The matched pair value becomes -1, so the same pick cannot be consumed again.
		if (this.picks[this.current] == this.pairs[this.current][0]) {
			this.pairs[this.current][0] = -1;
		} else if (this.picks[this.current] == this.pairs[this.current][1]) {
			this.pairs[this.current][1] = -1;
		}
	}

	public final boolean hasPair() {
		if (this.current == 4) {
			return false;
		}
		if ((this.picks[this.current] == this.pairs[this.current][0])
				|| (this.picks[this.current] == this.pairs[this.current][1])) {
			return true;
		}
		return false;
	}

	/**
	 * Clamped to 0..100 after adding.
	 */
	public final void addEnergy(final int amount) {
		this.energy += amount;
		if (this.energy > 100) {
			this.energy = 100;
		} else if (this.energy < 0) {
			this.energy = 0;
		}
	}

	public final void addScore(final int amount) {
		this.score += amount;
	}

	public final void addWear() {
		if (this.current == 4) {
			return;
		}
		// A group's wear goes from 0 to 2 once and then stops changing, so combo gains 2 and
		// sequence 7 starts only on that step, and totalWear tops out at 8.
		if (this.wear[this.current] < 2) {
			this.wear[this.current] += 2;
			this.combo += 2;
			this.game.startSequence((byte) 7);
		}
	}

	public final int totalWear() {
		int total = 0;
		if (this.wear != null) {
			for (int i = 0; i < this.wear.length; ++i) {
				total += this.wear[i];
			}
		}
		return total;
	}

	public final void fillProgress() {
		if (this.current == 4) {
			return;
		}
		// Adds 1, or 20 when boosted, then clamps at 100. It never overflows the byte because it
		// only grows from below 100, e.g. 95 boosted gives 115, clamped to 100. addWear runs on
		// every call at 100 and relies on its own cap.
		if (this.fill[this.current] < 100) {
			++this.fill[this.current];
			if (this.boosted) {
				this.fill[this.current] += 19;
			}
		}
		if (this.fill[this.current] > 100) {
			this.fill[this.current] = 100;
		}
		if (this.fill[this.current] >= 100) {
			this.addWear();
		}
	}

	public final void switchState(final byte current) {
		// Leaving group 4 dims every switch; leaving a real group dims only that group's switch.
		if (this.current != 4) {
			if ((this.game.switches != null)
					&& (this.game.switches[this.current] != null)) {
				this.game.switches[this.current].setState((byte) 2);
			}
		} else if (this.game.switches != null) {
			for (int i = 0; i < this.game.switches.length; ++i) {
				if (this.game.switches[i] != null) {
					this.game.switches[i].setState((byte) 2);
				}
			}
		}
		this.current = current;
		++this.actions;
		if (this.current != 4) {
			if ((this.game.switches != null)
					&& (this.game.switches[this.current] != null)) {
				this.game.switches[this.current].setState((byte) 4);
			}
		} else {
			// Selecting group 4 lights all switches and two fixed sprites if they exist and are
			// collidable. It also restarts delays[0], creating it only once, sets the gate value
			// to 30 and starts sequence 5.
			if (this.game.switches != null) {
				for (int j = 0; j < this.game.switches.length; ++j) {
					if (this.game.switches[j] != null) {
						this.game.switches[j].setState((byte) 4);
					}
				}
			}
			Sprite sprite;
			if (((sprite = this.game.findSprite(-1883203538)) != null)
					&& (sprite.isCollidable())) {
				sprite.setState((byte) 4);
			}
			final Sprite sprite2;
			if (((sprite2 = this.game.findSprite(119441239)) != null)
					&& (sprite2.isCollidable())) {
				sprite2.setState((byte) 4);
			}
			if (this.delays[0] == null) {
				this.delays[0] = new DelayedAction(this.game);
			}
			this.delays[0].start(50000L);
			this.game.gateValue = 30;
			this.game.startSequence((byte) 5);
		}
		// Screen 8 is shown and cooldown cleared whichever group is selected.
		this.game.showScreen((byte) 8);
		this.cooldown = 0;
	}
}
