/*
 * Holds one on-screen object: its image, position, animation state and counters. draw paints the
 * image for the current state and then calls update, so each draw advances the state machine by
 * one step. States 4, 5 and 7 blink by toggling playing, and states 5, 6 and 7 end by switching
 * state through setState. setFrame forwards frame changes to the attached animation and to the
 * snapshot array.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite 
{
	public int tick;
	public boolean visible;
	public Image image;
	public SpriteAnimation animation;
	public int x;
	public int y;
	/** State that was active before the last state change. */
	public byte prevState;
	public byte state;
	public int frame;
	/** Frame that was set before the last frame change. */
	public int prevFrame;
	public int depth=-1;
	public int elapsed;
	public int lastIndex=-1;
	public int timer;
	public int stepCount;
	public int holdFrames=5;
	public int loops;
	public boolean playing=true;
	
	public int spriteId;
	public byte type;

	public PinballCanvas game;
	
	/** Receives frame, loop, duration and a changed flag on each frame change. */
	public int[] snapshot;

	public Sprite(int sId,byte type,PinballCanvas game) 
	{
		this.spriteId=sId;
		this.type=type;
		timer = 0;
		this.game=game;
	}
	
	public Sprite(int sId,byte type,Image image,PinballCanvas game) 
	{
		this.spriteId=sId;
		this.type=type;
		this.image=image;
		timer = 0;
		this.game=game;
	}

	/**
	 * Updates the current animation state. If the state has changed, the
	 * previous state is saved.
	 * 
	 * @param b
	 *            is the state to set.
	 */
	public final void setState(byte b) 
	{	
		// Setting the current state again does nothing, so it does not restart the counters of a
		// blink in progress.
		if(state==b ) return;
		this.prevState = state;
		this.state = b;	
		this.stepCount = 0;
		this.playing = true;
		this.loops = 0;
	}

	/**
	 * Sets the position and the tick value.
	 * 
	 * @param newX
	 *            is the x coordinate.
	 * @param newY
	 *            is the y coordinate.
	 */
	public final void setPosition(int newX, int newY,int tick) {
		this.x = newX;
		this.y = newY;
		this.tick=tick;
	}
	
	public final boolean render(Graphics g,int alpha,int offset)
	{
		// The clip is reset to a fixed 128 by 160 area before drawing is handed to the backdrop.
		g.setClip(0,0,128,160);
		return game.backdrop.drawSprite(this, g,alpha,offset);
	}
	

	public final void draw(Graphics g,int deltaX,int deltaY)
	{
		// State 5 is drawn only while PinballCanvas.pulseOn is set. Every other state is drawn
		// while playing is true, and the two remaining branches do the same thing.
		if(this.state == 5){
			if(PinballCanvas.pulseOn)
				g.drawImage(this.image, PinballCanvas.add(this.x + deltaX,0), PinballCanvas.add(this.y + deltaY,0), 0);
		}else if(this.state != 7 && this.state != 6 ){
			if(playing)
				g.drawImage(this.image, PinballCanvas.add(this.x + deltaX,0), PinballCanvas.add(this.y + deltaY,0), 0);   
		}else{
			if(playing)
				g.drawImage(this.image, PinballCanvas.add(this.x + deltaX,0), PinballCanvas.add(this.y + deltaY,0), 0);   
		}
		update();
	}
	

	
	public final void update() {
		switch (this.state) {
		case 4:
		case 5:
			
			if(this.playing){
				 if(this.state == 4){
                     // State 4 blinks without end. With the default holdFrames of 5, it is drawn
                     // on six draws while stepCount counts up, then skipped on six while stepCount
                     // counts back down.
                     if(this.stepCount < this.holdFrames) {
                            this.stepCount++;
                     } else {
                            this.playing = false;
                     }
				 }
				 else if(this.state == 5){
					 // Each on/off cycle of state 5 takes four updates. loops passes 7 on the 30th
					 // update after entering the state, and the sprite returns to prevState.
					 if(this.stepCount < 1) {
                         this.stepCount++;
                  } else {
                         this.playing = false;
                         this.loops++;
                         if(this.loops > 7) {
                                 this.setState(this.prevState);
                                 return;
                         }
                  } 
				 }
			}
			else if(this.stepCount > 0) {
				this.stepCount--;
			} 
			else{
				this.playing = true;
			}
		
			break;
		case 6:
			// State 6 stays visible for two updates, then moves to state 2.
			this.playing = true;
			if(this.stepCount < 1) {
				this.stepCount++;
			} 
			else{
				this.setState((byte)2);
				return;
			}
			break;
		case 7:
			if(this.playing) {
				if(this.stepCount < 1) {
					this.stepCount++;
				}
				else{
					this.playing = false;
					this.loops++;
					// Uses the same four-update cycle as state 5, but the third completed cycle,
					// on the tenth update, moves the sprite to state 3.
					if(this.loops >= 3){
						this.setState((byte)3);
						return;
					}
				}
			}
			else if(this.stepCount > 0) {
				this.stepCount--;
			} 
			else{
				this.playing = true;
			}
			break;
		}
	}
	
	/**
	 * With an animation attached, lastIndex and depth take the loop and duration values and
	 * elapsed restarts at zero. snapshot needs at least four slots; the last is set to 1 to flag
	 * the change.
	 */
	public final void setFrame(int newFrame,int newLoop,int newDuration) {
		prevFrame = frame;
		frame  = newFrame;
		if(animation!=null) {
			this.animation.setSequence(newFrame);
			this.animation.loops = newLoop;
			this.elapsed = 0;
			this.lastIndex = newLoop;
			this.depth = newDuration;
		}
		
		if(snapshot!= null){
			this.snapshot[0] = newFrame;
			this.snapshot[1] = newLoop;
			this.snapshot[2] = newDuration;	
			this.snapshot[3] = 1;
		}
	}
	
	/** Sprite types 13 to 41 take part in collisions. */
	public final boolean isCollidable() {
		return type >=13  && type <= 41;
	}
}
