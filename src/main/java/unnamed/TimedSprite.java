/*
 * Ties a sprite to physics body 0 of the table. While idle, it follows the body and sets its
 * animation tick from a value read off the body; while active, it keeps the simulation paused and
 * counts frames towards a target. activate pauses the simulation and starts the count, tick counts
 * frames and calls finish once the limit is passed, and resume makes the next tick place the body
 * at the target, give it releaseVelocity and unpause. speedTier is shared by all instances and is
 * read when one is constructed.
 */
package unnamed;

public final class TimedSprite extends Sprite {
    public int frameLimit;
    public int targetX;
    public int targetY;
    public static int speedTier;
    public boolean active;
    public boolean running;
    public int frameCount;
    public Vector2 releaseVelocity;
    public boolean armed;
    public boolean pendingStop;
    public boolean finished;
    public Vector2 startVelocity;
    public int width;
    public int height;
    public boolean reachedTarget;
    public int screenX;
    public int screenY;

    public TimedSprite(int spriteId, int extra, byte type, PinballCanvas game) {
        super(spriteId, type, game);
        int initialRadius = 5;
        // The body is created at the plunger with a fixed-point radius of 5, and every other
        // method addresses it as body 0.
        game.table.addBody(new Vector2(game.plungerX, game.plungerY), MathUtil.toFixed(initialRadius), null);
        // speedTier is read once here, so changing it later does not alter this sprite's start
        // velocity.
        this.startVelocity = new Vector2(MathUtil.toFixed(0), MathUtil.toFixed(speedTier));
    }

    public final void setPosition(int x, int y) {
        // The given point becomes the sprite's centre by moving its corner 4 pixels up and to the
        // left.
        this.x = x - 4;
        this.y = y - 4;
    }

    public final void start() {
        this.resetPosition();
        this.game.table.setBodyVelocity(0, this.startVelocity);
        this.finished = true;
    }

    public final void resetPosition() {
        this.game.table.moveBody(0, new Vector2(this.game.plungerX, this.game.plungerY));
    }

    public final void applyPosition(Vector2 position) {
        this.game.table.moveBody(0, position);
    }

    public final void updateSpeedTier() {
        if (this.active) {
            this.tick();
        } else {
            Vector2 body;
            // The body position is in fixed point and is converted to whole pixels before the
            // 4-pixel offset.
            screenX = MathUtil.toInt((body = this.game.table.getBodyPosition(0)).x);
            screenY = MathUtil.toInt(body.y);
            this.x = screenX - 4;
            this.y = screenY - 4;
            // the animation tick grows with the body's speed
            int speed = MathUtil.toInt(this.game.table.getBodyRadius(0));
            if (speed < 200) {
                this.tick = 2;
            } else if (speed >= 200 && speed < 300) {
                this.tick = 4;
            } else if (speed >= 300) {
                this.tick = 8;
            }

        }
    }

    public final void activate(int frames, int targetX, int targetY, int width, int height) {
        if (!this.active) {
            this.active = true;
            this.running = true;
            this.armed = true;
            this.frameLimit = frames;
            this.frameCount = 0;
            this.pendingStop = false;
            // If either coordinate is negative, both are replaced with width + 4 and height + 4,
            // so setPosition later puts the sprite's corner at width, height.
            if (targetX >= 0 && targetY >= 0) {
                this.targetX = targetX;
                this.targetY = targetY;
            } else {
                this.targetX = width + 4;
                this.targetY = height + 4;
            }

            this.width = width;
            this.height = height;
            if (this.animation != null) {
                this.animation.setSequence(1);
                this.animation.loops = 1;
            }

            // Pauses only when the simulation is running, because togglePause flips the state.
            if (!this.game.table.isPaused()) {
                ClothSimulation.togglePause();
            }

        }
    }

    public final void tick() {
        // With a frameLimit of 30, thirty ticks count up and the next one calls finish once, after
        // which running stays false; a limit of 0 never finishes on its own.
        if (this.frameLimit > 0 && this.running) {
            if (this.frameCount < this.frameLimit) {
                ++this.frameCount;
            } else {
                this.running = false;
                this.finish();
            }
        }

        // Set by resume. The release happens on the next tick, which also clears active so
        // updateSpeedTier goes back to following the body.
        if (this.pendingStop) {
            this.active = false;
            this.applyPosition(new Vector2(MathUtil.toFixed(this.targetX), MathUtil.toFixed(this.targetY)));
            this.game.table.setBodyVelocity(0, this.releaseVelocity);
            if (this.game.table.isPaused()) {
                ClothSimulation.togglePause();
            }
        }

    }

    public final void resume() {
        this.pendingStop = true;
    }

    public final void finish() {
        if (this.active) {
            this.setPosition(this.targetX, this.targetY);
            this.reachedTarget = true;
            Sprite target = null;
            // A target index of 0 or one out of range is ignored.
            if (this.game.targetSpriteIndex > 0 && this.game.targetSpriteIndex < this.game.sprites.length) {
                target = this.game.sprites[this.game.targetSpriteIndex];
            }

            if (target != null) {
                // A collidable target goes to state 5; a target with that one sprite id gets a
                // frame change instead.
                if (target.isCollidable()) {
                    target.setState((byte)5);
                } else if (target.spriteId == -1916286831) {
                    target.setFrame(3, 3, -1);
                }
            }

            if (this.animation != null) {
                this.animation.setSequence(2);
                this.animation.loops = 1;
            }

        }
    }
}
