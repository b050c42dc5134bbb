package unnamed;

public final class EventDispatcher implements TriggerListener {

	/**
	 * Eager singleton. setup writes static fields, so world and delegate are shared by every
	 * caller.
	 */
	private static EventDispatcher instance = new EventDispatcher();
	private static TriggerListener delegate;
	private static ClothSimulation world;
	private EventDispatcher() {} 
	
	public static final EventDispatcher getInstance() {
		return instance;
	}

	/**
	 * Initialize the event dispatcher	
	 */
	public static final void setup(ClothSimulation simulation, TriggerListener triggerListener) {
		world = simulation;
		delegate = triggerListener;
	}

	/**
	 * Handles an event and forwards it to the delegate.
	 * 
	 * @param b Type of event
	 * @param i Index of the ball
	 * @param j Extra parameter
	 */
	public final void onTrigger(byte b, int i, int j) {
		
		// Types 0 and 1 apply nothing here and only reach the delegate. setup must have run before
		// types 2 and 3, since world is used unchecked.
		switch(b) 
		{
			case 0:
				break;
			case 1:
				break;
			case 2:// Apply an impulse based on the solver velocity to the ball
		          Body ball = world.getBody(i);
		          Vector2 aimForce = new Vector2(world.getSolver().velocity);
		          // The side push follows the sign of the solver's y velocity: +CELL_SIZE in x
		          // when y > 0, otherwise -CELL_SIZE. Then BASE_SPACING is added to y, and x is
		          // reduced by the radius scaled by CONTACT_TOLERANCE.
		          if(world.getSolver().velocity.y > 0)
		              aimForce.addX(ClothSimulation.CELL_SIZE);
		          else
		              aimForce.addX(-ClothSimulation.CELL_SIZE);
		          aimForce.addY(ClothSimulation.BASE_SPACING);
		          aimForce.x -= MathUtil.multiply(ball.getRadius(), ClothSimulation.CONTACT_TOLERANCE);
		          ball.applyVelocity(aimForce);
				break;
			case 3:// Apply an upward impulse to the ball
		        Body ball2 = world.getBody(i);
		        Vector2 boostForce;
		        boostForce = new Vector2(world.getSolver().velocity);
		        boostForce.addY(ClothSimulation.PADDING);
		        ball2.applyVelocity(boostForce);
				break;
		}		
		// Runs for every type, after any impulse has been applied to the ball.
		if(delegate != null) delegate.onTrigger(b, i, j);
	}

	/**
	 * Forwards an event with three parameters to the delegate.
	 * 
	 * @param b Type of event
	 * @param i First parameter
	 * @param j Second parameter
	 * @param k Third parameter
	 */
	public final void onTriggerExtra(byte b, int i, int j,int k) 
	{
		// Notify listeners
		if(delegate != null) delegate.onTriggerExtra(b, i, j ,k);
	}
}
