/*
 * Holds a view for the Bitmap given at construction: a position, a size that starts at 50 by 50,
 * two scales that start at 0x100 and a visible flag. setView replaces all of these at once, and
 * neither it nor the constructor touches target.
 */
package unnamed;

public final class Viewpoint extends Depth {

    public final Bitmap world;
    public final Vector3 position = new Vector3();
    public final ShortPair size = new ShortPair();
    public final Vector3 target = new Vector3();
    public int scaleX;
    public int scaleY;
    public boolean visible;

    public Viewpoint(Bitmap world) {
        this.world = world;
        position.x = 0;
        position.y = 0;
        position.z = 0;
        size.first = 50;
        size.second = 50;
        scaleX = 0x100;
        scaleY = 0x100;
        visible = true;
    }

    public final void setView(Vector3 position, short x, short y, int scaleX, int scaleY, boolean visible) {
        this.position.copyFrom(position);
        size.first = x;
        size.second = y;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.visible = visible;
    }
}
