/*
 * Holds a width-by-height grid of one byte per pixel, copied out of a larger buffer starting at
 * the given offset.
 */
package unnamed;

public final class Bitmap {
    public final short width;
    public final short height;
    public final byte[] pixels;

    public Bitmap(short width, short height, byte[] buffer, int offset) {
        this.width = width;
        this.height = height;
        pixels = new byte[width * height];
        System.arraycopy(buffer, offset, pixels, 0, width * height);
    }
}
