package unnamed;

/**
 * Base of every loaded resource: ResourceCache keeps one instance per kind as the
 * loader and counts the references of each loaded asset.
 */
public abstract class Asset {
    public int refCount;

    // Builds a new asset of this kind from the file's bytes; basePath is the folder of the file.
    public abstract Asset load(byte[] data, String basePath);
}
