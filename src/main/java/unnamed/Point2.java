package unnamed;

/**
 * Two integers: a screen or ground position, or the state of a random sequence (TrigMath.nextSeed).
 */
public final class Point2 {
    public int x;
    public int y;

    /**
     * Copies both values; later changes to other do not reach this one.
     */
    public final void copyFrom(Point2 other) {
        x = other.x;
        y = other.y;
    }
}
