package unnamed;

import java.util.Vector;

/**
 * Queue of key chars for the ranking screens; eventType 0 is a press, 1 a release.
 */
public final class KeyBuffer {
	public boolean hasEvents;
	public int eventType;
	private Vector keys = new Vector();

	public final synchronized void addKey(char key, int type) {
		keys.addElement(new int[] { key, type });
		hasEvents = true;
	}

	public final synchronized char nextKey() {
		int[] event = (int[]) keys.elementAt(0);
		keys.removeElementAt(0);
		hasEvents = keys.size() > 0;
		eventType = event[1];
		return (char) event[0];
	}
}
