/*
 * Holds one part parsed by ModelBank.loadModel; goals and tees get three entries at construction,
 * and reset drops only the six array fields, leaving the scalars as they were.
 */
package unnamed;

public final class ModelPart {
    public byte kind, shots;
    public short introTextId, hole, timeLimit;
    public byte targetShots, sampleCount;
    public byte[] groupIds, groupSizes;
    public short[][] xValues, yValues, zValues, radii;
    public short[] goals;
    public short[] tees;

    public ModelPart() {
        goals = new short[3];
        tees = new short[3];
    }

    public final void reset() {
        groupIds = null;
        groupSizes = null;
        xValues = null;
        yValues = null;
        zValues = null;
        radii = null;
    }
}
