/*
 * A fixed-length short array set and read by index; size is its length.
 */
package unnamed;

public final class ShortArray {
    public final short[] values;

    public ShortArray(int count) {
        this.values = new short[count];
    }

    public final int size() {
        return values.length;
    }

    public final void setValue(int idx, short value) {
        values[idx] = value;
    }

    public final short getValue(int idx) {
        return values[idx];
    }
}
