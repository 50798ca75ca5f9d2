/*
 * Holds start and end points, an int frame and an active flag.
 */
package unnamed;

public final class Path {
    public final Vector3 start = new Vector3();
    public final Vector3 end = new Vector3();
    public int frame;
    public boolean active;

    public Path() {
    }
}
