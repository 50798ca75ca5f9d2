/*
 * Keeps parallel arrays of count three-short records and count points, all created up front, so
 * getRecord yields a live object for any index below size(). setRecord overwrites that object in
 * place.
 */
package unnamed;

public final class RecordPointTable {
  public final Triplet[] records;
  public final Vector3[] points;

  public RecordPointTable(int count) {
    this.records = new Triplet[count];
    for (int i = 0; i < count; ++i) {
      this.records[i] = new Triplet();
    }
    this.points = new Vector3[count];
    for (int i = 0; i < count; ++i) {
      this.points[i] = new Vector3();
    }
  }

  public final void setRecord(int index, short valueA, short valueB, short valueC) {
    this.records[index].valueA = valueA;
    this.records[index].valueB = valueB;
    this.records[index].valueC = valueC;
  }

  public final int size() {
    return this.records.length;
  }

  public final Triplet getRecord(int index) {
    return this.records[index];
  }
}
