package unnamed;

/**
 * Hash of a resource name, used as its cache key.
 */
public final class StringHash {
    public static int hash(String name) {
        int hash = 0;
        for (int i = 0; i < name.length(); i++) {
            hash = 31 * hash + name.charAt(i);
        }
        return hash;
    }
}
