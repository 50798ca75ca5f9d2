package unnamed;

public final class ModelPart {
    public byte kind, subKind;
    public short originX, originY, extra;
    public byte flagBits, sampleCount;
    public byte[] groupIds, groupSizes;
    public short[][] xValues, yValues, zValues, wValues;
    public short[] timings;
    public short[] poses;

    public ModelPart() {
        timings = new short[3];
        poses = new short[3];
    }

    public final void reset() {
        groupIds = null;
        groupSizes = null;
        xValues = null;
        yValues = null;
        zValues = null;
        wValues = null;
    }
}
