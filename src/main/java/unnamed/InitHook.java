package unnamed;

/**
 * Created once when BitmapFont is first used.
 */
public final class InitHook {
}
