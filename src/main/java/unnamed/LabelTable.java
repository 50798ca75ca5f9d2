/*
 * Parses a label resource from raw bytes into an indexed array of StringBuffers. The public load
 * checks the header and builds a fresh table, whose private load reads an entry count at byte 5
 * and the start offset of the entries at byte 7, then walks the length-prefixed strings in order;
 * getLabel returns one by index.
 */
package unnamed;

public final class LabelTable extends Asset
{
    private StringBuffer[] labels;
    
    /**
     * Returns a new table and leaves this one untouched; null on a bad header.
     */
    public final Asset load(final byte[] array, final String s) {
        if (!checkHeader(array)) {
            return null;
        }
        final LabelTable labelTable = new LabelTable();
        if (!labelTable.load(array)) {
            return null;
        }
        return labelTable;
    }
    
    private boolean load(final byte[] array) {
        int index = 5;
        final short short1 = PakStore.readShort(array, index);
        this.labels = new StringBuffer[short1];
        index += 2;
        int offset = PakStore.readInt(array, index);
        for (int i = 0; i < short1; ++i) {
            // each entry is a character count followed by two bytes per character
            final int n = PakStore.readShort(array, offset) << 1;
            offset += 2;
            this.labels[i] = BitmapFont.readString(array, offset, n);
            offset += n;
        }
        return true;
    }
    
    private static boolean checkHeader(final byte[] array) {
        // Three fixed signature bytes, then the text kind, then version 1 are required; any other
        // version is logged and rejected.
        if (array[0] != 73 || array[1] != 71 || array[2] != 76) {
            return false;
        }
        if (array[3] != ResourceCache.KIND_TEXT.intValue()) {
            return false;
        }
        if (array[4] != 1) {
            System.out.println(new StringBuffer().append("unknown version #:").append(array[4]).toString());
            return false;
        }
        return true;
    }
    
    public final StringBuffer getLabel(final int n) {
        return this.labels[n];
    }
}
