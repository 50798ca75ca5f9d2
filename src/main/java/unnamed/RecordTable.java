/*
 * A fixed-size table of three-short records created up front. setRecord writes into the existing
 * object, so references returned earlier by getRecord see later changes.
 */
package unnamed;

public final class RecordTable {
  public final Triplet[] records;

  public RecordTable(int count) {
    this.records = new Triplet[count];
    for (int i = 0; i < count; ++i) {
      this.records[i] = new Triplet();
    }
  }

  public final int size() {
    return this.records.length;
  }

  public final Triplet getRecord(int index) {
    return this.records[index];
  }

  public final void setRecord(int index, short valueA, short valueB, short valueC) {
    this.records[index].valueA = valueA;
    this.records[index].valueB = valueB;
    this.records[index].valueC = valueC;
  }
}
