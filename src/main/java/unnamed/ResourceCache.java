/*
 * Keeps a static registry of loader prototypes by asset kind and a reference-counted cache of
 * loaded assets keyed by name hash. init must run first: it creates the sound manager and
 * registers the loaders. load then returns a cached asset or reads pak data and has that kind's
 * prototype build a new asset. release undoes one load.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public final class ResourceCache extends PakStore {

    public static final Integer KIND_RAW    = new Integer(1);
    public static final Integer KIND_FONT   = new Integer(2);
    public static final Integer KIND_TEXT   = new Integer(3);
    public static final Integer KIND_SPRITE = new Integer(4);

    static {
        new Integer(7);
    }

    public static final Integer KIND_PNG    = new Integer(8);
    public static final Integer KIND_SCENE  = new Integer(9);
    private static SoundManager soundManager;
    /**
     * Maps each kind to a prototype Asset whose load method builds new assets of that kind.
     */
    private static Hashtable loaders = new Hashtable();

    private static Hashtable cache = new Hashtable();
    /**
     * Reusable lookup key whose key field is overwritten on every load.
     */
    private static Bootstrap cacheKey = new Bootstrap();

    private ResourceCache() {}

    /**
     * The first registration wins; a second loader for the same kind is ignored and false is
     * returned.
     */
    private static boolean register(Integer kind, Asset loader) {
        if (!loaders.containsKey(kind)) {
            loaders.put(kind, loader);
            return true;
        }
        return false;
    }

    /**
     * KIND_RAW gets no loader here, so loading that kind reports it as not registered.
     */
    public static void init() {
        soundManager = SoundManager.create();
        register(KIND_FONT, new BitmapFont());
        register(KIND_SPRITE, new Sprite());
        register(KIND_TEXT, new LabelTable());
        register(KIND_PNG, new Picture());
        register(KIND_SCENE, new IglSprite());
    }

    public static SoundManager getSoundManager() {
        return soundManager;
    }

    // Assets are cached by the hash of their name and reference counted; image names are loaded as .png.
    public static Asset load(Integer kind, String name) {
        Asset pakdata = null;
        int hash = StringHash.hash(name);
        cacheKey.key = hash;
        // A hit matches on the name hash only, so the requested kind is not compared.
        pakdata = (Asset)cache.get(cacheKey);
        if (pakdata != null) {
            pakdata.refCount++;
            return pakdata;
        }
        if (!loaders.containsKey(kind)) {
            System.out.println("file type not registered");
            return null;
        }
        // Image requests replace the extension after the last dot, e.g. win_title_line.raw is read
        // as win_title_line.png; the cache key still uses the name as passed in.
        if (KIND_PNG.equals(kind)) {
            int i = name.lastIndexOf('.');
            name = new StringBuffer().append(name.substring(0, i)).append(".png").toString();
        }
        byte[] data = loadPak(name);
        if (data == null) {
            System.out.println(new StringBuffer().append("can't load data file:").append(name).toString());
            return null;
        }
        pakdata = null;
        if (kind == KIND_TEXT) {
            pakdata = ((Asset)loaders.get(kind)).load(data, name);
        } else {
            // Loaders other than text get the part of the name before the first slash, or, with no
            // slash, the substring up to index 0.
            int i = name.indexOf('/');
            if (i < 0) {
                i = 0;
            }
            pakdata = ((Asset)loaders.get(kind)).load(data, name.substring(0, i));
        }
        if (pakdata == null) {
            return null;
        }
        // A fresh key object is stored because cacheKey is changed by later lookups.
        cache.put(new Bootstrap(hash), pakdata);
        pakdata.refCount = 1;
        return pakdata;
    }

    /**
     * Finds the first cache entry equal to the asset, drops one reference and removes the entry
     * when the count reaches zero; an asset that is not cached is left unchanged.
     */
    public static void release(Asset asset) {
        Enumeration e = cache.keys();
        do {
            if (!e.hasMoreElements()) {
                break;
            }
            Object obj = e.nextElement();
            Asset pakdata = (Asset)cache.get(obj);
            if (pakdata.equals(asset)) {
                asset.refCount--;
                if (asset.refCount == 0) {
                    cache.remove(obj);
                }
                break;
            }
        } while (true);
    }
}
