package unnamed;

public final class ButtonState {

    public int slotCount   = 3;
    /* 按键轮询检测数据 */
    public int[] hitCounts;
    
    
	public int index;            // Key index being monitored.
	public int current;              // Current state.
	public int previous;              // Previous state.
	public int limit;  
	public int stamp;
	
	/**
     * 构造函数
     */
    public ButtonState (int i,int l) {
    	this.index = i;
    	this.limit = l;
    	// Sized from slotCount once, here; changing slotCount later does not resize the array, and
    	// indexes outside 0..slotCount-1 throw.
    	this.hitCounts = new int[slotCount];
    	// With both at -1, isRising, isFalling and isChanged all stay false until a real state is
    	// stored.
    	this.current = -1;
        this.previous = -1;
    }
	
    public final void countHit(int index){
    	this.hitCounts[index]++;
    }

    public final void resetCount(int index){
    	this.hitCounts[index] = 0;
    }

    public final int getCount(int index){
    	return this.hitCounts[index];
    }
    
	  /**
     * True when the state went from 1 to 0.
     */
	public final boolean isRising () {	
    	return  this.current == 0 && this.previous == 1;
    }
    /**
     * True when the state went from 0 to 1.
     */
	public final boolean isFalling () {
    	return  this.current == 1 && this.previous == 0;
    }
	
	 /**
     * 是否发生变化
     */
	public final boolean isChanged () {
		return this.current != this.previous;
	}
}
