/*
 * Holds public int settings, stores a value rescaled by ShotScene, and picks between paired low
 * and high values.
 */
package unnamed;

public final class ScaleTable {

    public int scaledValue;
    public int lowA;
    public int highA;
    public int lowB;
    public int highB;
    public int nameLabelId;
    public int loft;

    public final void computeScaled(int value, int referenceLow, int referenceHigh)
    {
        scaledValue = ShotScene.scale(value, referenceLow, referenceHigh);
    }

    public final int selectA(int value)
    {
        // Values below the threshold get the high field; the threshold and anything above it get
        // the low one.
        return value < 2138614 ? highA : lowA;
    }

    public final int selectB(int value)
    {
        return value < 2138614 ? highB : lowB;
    }
}
