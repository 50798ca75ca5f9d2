/*
 * Tracks the axis-aligned extents of every point passed to include, keeping min, max and their
 * midpoint current after each call; reset empties it again.
 */
package unnamed;

public class BoundingBox extends Depth {
    public final Vector3 max = new Vector3();
    public final Vector3 min = new Vector3();
    public final Vector3 center = new Vector3();

    public BoundingBox() {
        reset();
    }

    /**
     * Max and min are tested separately, not with else, so the first point after reset sets both;
     * e.g. (4,-2,10) then x = -6 gives min.x -6, max.x 4 and center.x -1.
     */
    public final void include(short x, short y, short z) {

        if (x > max.x) {
            max.x = x;
        }

        if (y > max.y) {
            max.y = y;
        }

        if (z > max.z) {
            max.z = z;
        }

        if (x < min.x) {
            min.x = x;
        }

        if (y < min.y) {
            min.y = y;
        }

        if (z < min.z) {
            min.z = z;
        }

        center.x = (max.x + min.x) / 2;
        center.y = (max.y + min.y) / 2;
        center.z = (max.z + min.z) / 2;
    }

    public final void reset() {
        max.x = Integer.MIN_VALUE;
        max.y = Integer.MIN_VALUE;
        max.z = Integer.MIN_VALUE;
        min.x = Integer.MAX_VALUE;
        min.y = Integer.MAX_VALUE;
        min.z = Integer.MAX_VALUE;
        center.x = 0;
        center.y = 0;
        center.z = 0;
    }
}
