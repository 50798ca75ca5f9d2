package unnamed;

public class Depth {

    public int depth;

    public final boolean isFartherThan(Depth other) {
        if (depth > other.depth)
            return true;
        return false;
    }

    public final boolean isNearerThan(Depth other) {
        if (depth < other.depth)
            return true;
        return false;
    }
}
