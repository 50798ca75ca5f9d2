package unnamed;

/**
 * Created once by each MenuScreen.
 */
public final class Preloader {
}
