/*
 * Turns raw key codes into per-tick bit masks. pressKey and releaseKey update the held mask and
 * queue a snapshot of it. update, called once per tick, takes one snapshot from the queue, or the
 * live mask when the queue is empty, and derives newly pressed bits and double taps from it. It
 * also keeps a four-slot history of recent presses, which matchSequence compares against a key
 * sequence. All state is static, so one input stream is shared by the whole program.
 */
package unnamed;

public final class KeyInput 
{
      // Mapeamento de teclas: bit mask for each key
      private static int[] keyMap = new int[]{  1, 2, 4, 8, 1048576, 65536,
		                                        131072, 16, 32, 1,
		                                        128, 4, 1048576, 8, 2048,
		                                        2, 8192, 16384,
		                                        32768, 262144};
                                                
      /**
       * Ring buffer of held-mask snapshots. One slot stays free to tell full from empty, so it
       * holds at most five, and a snapshot pushed while it is full is dropped.
       */
      private static int[] queue = new int[3*2];
      private static int queueTail, queueHead, cooldown;
      /**
       * Recent press masks, oldest first, with slot 3 the newest.
       */
      private static int[] pressedKeys = new int[4];
	 
       // Key State
  	  public static int lastState;    // last key state
	  public static int pressedEdge;  // the key that was pressed
	  public static int doubleTap;    // double tap key
	  public static int candidate;    // candidate key
	  public static int ticksSincePress;
	  public static int heldKeys;
	  
	  private static boolean debug =false;
	  private KeyInput(){
	  }
	
       
	  public static final void reset(){	
		  lastState = 0;
		  pressedEdge = 0;
		  doubleTap = 0;
		  candidate = 0;
		  ticksSincePress = 0;
		  heldKeys = 0;
		  for(int i = 0; i < queue.length; i++) {
			  queue[i] = 0;
		  }
		  queueHead = queueTail = 0;
	  }

	  private static final boolean push(int n){
		    if( ((queueTail + 1) % queue.length) == queueHead ) {
		        return false;
		    }
		    queue[queueTail] = n;
		    if(debug ) System.out.println("push key "+Integer.toHexString(n));
		    queueTail = (queueTail + 1) % queue.length;
		    return true;
	  }

	  private static final int pop(){
		  	if(queueTail == queueHead){
		    	// An empty queue repeats the current held mask, so a key kept down stays held on
		    	// every tick.
		    	return heldKeys;
		  	}
		    int curr = queue[queueHead];
		    queueHead = (queueHead + 1) % queue.length;
		    if(debug) System.out.println("pop key "+Integer.toHexString(curr));
		    return curr;
	  }

	public static final void update(){

		int keyState = pop();

		// Determine edge transitions
		pressedEdge = keyState & ~lastState;
		lastState = keyState;

		// Counts ticks since the candidate was set. A second press of the same mask is a double
		// tap only if this count is below 4 after the increment, that is, within three updates.
		ticksSincePress++;
		if (pressedEdge != 0) {
		    // A key is now pressed
		    if (candidate != 0 && ticksSincePress < 4 && candidate == pressedEdge) {
		        // Double-click or repeat detected
		        doubleTap = pressedEdge;
		        // Clearing the candidate makes a third quick press start a new candidate instead
		        // of another double tap; doubleTap itself lasts only one update.
		        candidate = 0;  // Reset for next detection
		    } else {
		        // New key press detected
		        ticksSincePress = 0;
		        doubleTap = 0;
		        candidate = pressedEdge;
		    }
		} else {
		    if (doubleTap != 0) {
		    	doubleTap = 0;
		    }
		}

		// Ten updates after the last recorded press with no new one, a zero is shifted into the
		// history and the countdown restarts. Idle time therefore inserts a zero every eleven
		// updates, which breaks up sequences.
		if (cooldown > 0) {
		    cooldown--;
		} else {
			recordHistory(0);
		}
	}


	/**
	 * Walks the history from oldest to newest, skipping mismatches until the first match and
	 * failing on any mismatch after it. For cheat {A,B} and history {0,0,A,B}, slots 0 and 1 are
	 * skipped and slots 2 and 3 match, so k ends at 2, the history is cleared and true is
	 * returned.
	 */
	public static final boolean matchSequence(int[] cheat) {
	    int  k = 0;
	    for (int i = 0;  i< pressedKeys.length; i++) {
	        if (cheat[k] != pressedKeys[i]) {
	            if (k > 0) {
	                return false;
	            }
	        } else {
	            k++;
	        }
	    }
	    if (k <= cheat.length - 1) {
	        return false;
	    }
	    clearHistory();
	    return true;
	}

	private static final void clearHistory() {
	    for (int j = 0; j < 4; j++) {
	    	pressedKeys[j] = 0;
	    }
	}

	public static final boolean isHeld(int keyCode) {
	    return (lastState & keyCode) != 0;
	}

	public static final boolean isPressed(int keyCode) {
	    return (pressedEdge & keyCode) != 0;
	}

	public static final void releaseMask(int keyMask){
		heldKeys = heldKeys & ~keyMask;
		    if(debug ) System.out.print("manual release <----- ");
		    push(heldKeys);
	}

	public static final void pressKey(int key){

	    // Negative codes map like positive ones. Codes not listed in toKeyMask give mask 0, which
	    // leaves the held keys unchanged but still records a zero in the history.
	    key = Math.abs(key);
	    int mask = toKeyMask(key);

	    heldKeys = heldKeys | mask;

	    if(debug ) System.out.print("press -----> ");
	    push(heldKeys);

	    recordHistory(mask);
	}

	public static final void releaseKey(int key){
	    key = Math.abs(key);
	    int mask = toKeyMask(key);
	    heldKeys = heldKeys & ~mask;
	    if(debug ) System.out.print("release <----- ");
	    push(heldKeys);
	}

	private static final void recordHistory(int keyMask) {
		    for (int i = 0; i < 3; i++) {
		    	pressedKeys[i] = pressedKeys[i + 1];
		    }
		    pressedKeys[3] = keyMask;
		    cooldown = 10;
	}

	private static final int toKeyMask(int key) 
	{
 
		switch(key) 
		{
		      case 48:
		          return keyMap[7];
          case 49:
              return keyMap[8];
          case 50:
              return keyMap[9];
          case 51:
              return keyMap[10];
          case 52:
              return keyMap[11];
          case 53:
              return keyMap[12];
          case 54:
              return keyMap[13];
          case 55:
              return keyMap[14];
          case 56:
              return keyMap[15];
          case 57:
              return keyMap[16];
          case 6:
              return keyMap[5];
          case 7:
              return keyMap[6];
          case 35:
              return keyMap[18];
          case 42:
              return keyMap[17];
          case 1:
        	  return keyMap[0];
          case 2:
              return keyMap[1];
          case 3:
        	  return keyMap[2];
          case 4:
              return keyMap[3];
          case 5:
        	  return keyMap[4];
		}
		
		return 0;
	}
}
