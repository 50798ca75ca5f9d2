/*
 * Pairs a camera with a scene whose bounds getMax and getMin return; scene must be set first.
 */
package unnamed;

public final class BoundsHolder {
    public Camera owner;
    public Scene scene;

    public BoundsHolder() {
        owner = null;
        scene = null;
    }

    public final Vector3 getMax() {
        return scene.max;
    }

    public final Vector3 getMin() {
        return scene.min;
    }
}
