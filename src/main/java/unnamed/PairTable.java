package unnamed;

/**
 * Every slot is filled at construction, so setPair never meets a null element.
 */
public final class PairTable {
    public final ShortPair[] items;

    /**
     * Creates array of ShortPairs
     *
     * @param sz a number of elements in the array
     */
    public PairTable(int sz) {
        this.items = new ShortPair[sz];
        for (int i = 0; i < sz; i++) {
            this.items[i] = new ShortPair();
        }
    }

    /**
     * Set value
     *
     * @param idx   index
     * @param first first value for the ShortPair record
     * @param second second value for the ShortPair record
     */
    public final void setPair(int idx, short first, short second) {
        // An idx outside the table throws ArrayIndexOutOfBoundsException.
        this.items[idx].first = first;
        this.items[idx].second = second;
    }

}
