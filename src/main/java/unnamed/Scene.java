/*
 * A bounding box fixed once over every point of its source table, plus a fixed number of ItemStack
 * slots filled in order by addSlot.
 */
package unnamed;

public final class Scene extends BoundingBox {
    public final RecordPointTable source;
    public RecordTable normals;
    public final ItemStack[] slots;

    /**
     * Reset runs before the loop so the first point sets both bounds; an empty source leaves the
     * reset extents.
     */
    public Scene(RecordPointTable source, int slotCount) {
        this.normals = null;
        this.source = source;

        super.reset();

        int vec_count = this.source.size();
        for (int i = 0; i < vec_count; i++) {
            Triplet vec = this.source.getRecord(i);
            super.include(vec.valueA, vec.valueB, vec.valueC);
        }
        this.slots = new ItemStack[slotCount];
    }

    /**
     * Scans from index 0 up to the first empty slot, returning false if the same object appears
     * first; e.g. with [A, null], adding A returns false and adding B fills index 1. A full array
     * returns false.
     */
    public final boolean addSlot(ItemStack slot) {
        int free = -1;
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == slot) {
                return false;
            }
            if (slots[i] == null) {
                free = i;
                break;
            }
        }
        if (free == -1) {
            return false;
        }

        slots[free] = slot;
        return true;
    }

    public final int slotCount() {
        return this.slots.length;
    }

    public final ItemStack getSlot(int idx) {
        return slots[idx];
    }
}
