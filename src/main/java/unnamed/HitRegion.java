/*
 * Keeps an axis-aligned box around a constraint and forwards triggers to a listener. The
 * constructor fills the box from a LinkConstraint's two points or from a RingConstraint's center
 * and radius. updateRegion moves a link's endpoints and refreshes the box. dispatch reports the
 * mode, the given value and the index to the listener last set by the constructor or setMode.
 */
package unnamed;

public final class HitRegion{
public Constraint target;
public int scale = MathUtil.parse( "0.4" );
public Rect bounds;
public boolean active = false;
public byte mode = (byte)-1;


public short index;

private TriggerListener listener = EventDispatcher.getInstance();

public HitRegion( int i, Constraint target, EventDispatcher listener ){ 
    this.index = (short)i;
    this.target = target;

    if( this.target instanceof LinkConstraint ){
        this.bounds = new Rect();
        computeBounds( ((LinkConstraint)target).pointA, ((LinkConstraint)target).pointB );
    }
    else if( this.target instanceof RingConstraint ){
        this.bounds = new Rect();
        int crad = ((RingConstraint)target).radius;
        Vector2 cpos = ((RingConstraint)target).center;

        // The box is the square around the circle: center (20,30) with radius 5 gives left 15, top
        // 25, right 25, bottom 35.
        this.bounds.left = (cpos.x - crad);
        this.bounds.top = (cpos.y - crad);
        this.bounds.right = (cpos.x + crad);
        this.bounds.bottom = (cpos.y + crad);
    }    

    this.listener = listener;
}

/**
 * Target must be a LinkConstraint or the cast fails, and bounds is only created for link or ring
 * targets.
 */
public final void updateRegion( Vector2 a, Vector2 b ){
    ((LinkConstraint)target).setEndpoints( a, b );
    computeBounds( a, b );
}

/**
 * Sorts each axis so left <= right and top <= bottom whatever the point order: a=(10,5), b=(3,8)
 * gives left 3, right 10, top 5, bottom 8.
 */
private final void computeBounds( Vector2 a, Vector2 b ){
    if( a.x < b.x ){
        this.bounds.left = a.x;
        this.bounds.right = b.x;
    }
    else {
        this.bounds.left = b.x;
        this.bounds.right = a.x;
    }

    if( a.y < b.y ){
        this.bounds.top = a.y;
        this.bounds.bottom = b.y;
    }
    else {
        this.bounds.top = b.y;
        this.bounds.bottom = a.y;
    }
}

public final void setMode( byte mode, TriggerListener listener ){
	this.mode = mode;
	this.listener = listener;
}

public final void dispatch(int i){
    listener.onTrigger( mode, i, index );
}

}
