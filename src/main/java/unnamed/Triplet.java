/*
 * Holds three short values; copyFrom overwrites all three and sameAs is true only when all three
 * match.
 */
package unnamed;

public final class Triplet {
    public short valueA, valueB, valueC;

    public Triplet() {
        valueA = 0;
        valueB = 0;
        valueC = 0;
    }

    public final void copyFrom(Triplet source) {
        valueA = source.valueA;
        valueB = source.valueB;
        valueC = source.valueC;
    }

    public final boolean sameAs(Triplet other) {
        if(valueA == other.valueA && valueB == other.valueB && valueC == other.valueC) {
            return true;
        }
        return false;
    }
}
