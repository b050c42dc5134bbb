package unnamed;

public final class Marker{
public int value, index = -1, position;
public byte kind;
public Marker( int i, PinballCanvas group, int p )
{
	index = i;
	this.position = p;
}
}
