/*
 * Wraps one integer depth so objects can be ordered, where a larger depth counts as in front.
 */
package unnamed;

public class Depth {

    public int depth;

    public final boolean isInFrontOf(Depth other) {
        if (depth > other.depth)
            return true;
        return false;
    }

    public final boolean isBehind(Depth other) {
        if (depth < other.depth)
            return true;
        return false;
    }
}
