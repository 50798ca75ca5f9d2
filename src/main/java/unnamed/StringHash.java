package unnamed;

/**
 * Hash of a resource name, used as its cache key.
 */
public final class StringHash {
    public static int hash(String name) {
        return name.hashCode();
    }
}
