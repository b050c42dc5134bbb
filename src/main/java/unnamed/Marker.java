/*
 * Holds an id and a constraint index set at construction, plus value and kind.
 */
package unnamed;

public final class Marker{
public int value, id = -1, constraintIndex;
public byte kind;
public Marker( int i, PinballCanvas game, int p )
{
	id = i;
	this.constraintIndex = p;
}
}
