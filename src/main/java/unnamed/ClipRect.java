package unnamed;

/**
 * Rectangle with inclusive edges. The right edge, bottom edge and centre are only derived by set;
 * copyFrom copies them as they stand.
 */
public final class ClipRect {

	/*
	 * Left, top, right and bottom edges and the centre
	 */
    public int x = 0;
    public int y = 0;
	public int right = 0;
	public int bottom = 0;
	public int centerX = 0;
	public int centerY = 0;
	
	/*
	 * Width and height parameters describing the area
	 */
	public int width = 0;
	public int height = 0;
	
	/*
	 * Stride is defined for the purpose of array or sequence access
	 */
	public int stride = 0;
	
	/*
	 * Copies the passed in shape onto this one so that it takes on the exact same proportions
	 */
	public final void copyFrom(ClipRect r) {
		this.x = r.x;
		this.y = r.y;
		this.right = r.right;
		this.bottom = r.bottom;
		this.centerX = r.centerX;
		this.centerY = r.centerY;
		this.width = r.width;
		this.height = r.height;
		this.stride = r.stride;
	}
	
	/*
	 * Sets position, size and stride; the right and bottom edges and the centre are derived from them
	 */
	public final void set(int x, int y, int w, int h, int stride) {
		this.x = x;
		this.y = y;
		// Right and bottom are inclusive edges: x 10 with width 4 gives right 13.
		this.right = this.x + (w - 1);
		this.bottom = this.y + (h - 1);
		// The centre rounds down for odd sizes: width 5 at x 10 gives centerX 12.
		this.centerX = this.x + (w / 2); 
		this.centerY = this.y + (h / 2);
		this.width = w;
		this.height = h;
		this.stride = stride;
	}
	
	/*
	 * Tells us if the passed in clip rectangle is completely contained within this one
	 */
	public final boolean contains(ClipRect r) {
		// Coinciding edges still count as contained, because all four tests are inclusive.
		return (r.x >= this.x 
				&& r.y >= this.y 
				&& r.right <= this.right 
				&& r.bottom <= this.bottom);
	}
	
}
