package unnamed;

/**
* Marker type passed to the download watchdog's constructor.
*/
public final class AccessTag {
}
