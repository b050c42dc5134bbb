package unnamed;

/**
 * Represents a rectangular region with integer boundaries.
 * 
 * Provides methods for intersection checking.
 */
public final class Rect
{
    /**
     * Left coordinate of the rectangle.
     */
    public int left;
    
    /**
     * Top coordinate of the rectangle.
     */
    public int top;
    
    /**
     * Right coordinate of the rectangle.
     */
    public int right;
    
    /**
     * Bottom coordinate of the rectangle.
     */
    public int bottom;

    /**
     * Checks if this rectangle intersects with another rectangle.
     *
     * @param other the other rectangle to check for intersection
     * @return true if the rectangles intersect, false otherwise
     */
    public final boolean intersects(Rect other) {
        // Strict comparisons make right and bottom exclusive, so touching edges do not count:
        // 0..10 and 10..20 on x never intersect.
        return left < other.right && 
               right > other.left && 
               top < other.bottom && 
               bottom > other.top;
    }
}
