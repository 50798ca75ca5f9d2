package unnamed;

/**
 * Integer hash table key: the cache key of ResourceCache and SoftRasterizer and the
 * frame id key of Sequence.
 */
public final class Bootstrap {
    public int key;

    public Bootstrap() {
    }

    public Bootstrap(int key) {
        this.key = key;
    }

    public final int hashCode() {
        return key;
    }

    public final boolean equals(Object other) {
        return other instanceof Bootstrap && ((Bootstrap) other).key == key;
    }
}
