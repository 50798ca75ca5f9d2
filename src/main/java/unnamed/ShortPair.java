/*
 * A mutable pair of shorts; copyFrom overwrites both fields from another pair.
 */
package unnamed;

public final class ShortPair {
  public short first = 0;
  public short second = 0;

  public final void copyFrom(ShortPair other) {
    this.first = other.first;
    this.second = other.second;
  }
}
