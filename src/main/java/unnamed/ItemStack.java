/*
 * Groups record ids from a scene with a bounding box around them and a fixed-size stack of
 * viewpoints. The constructor widens the inherited box by each id's record from the scene's source
 * table. allocate must run before push, because the array starts out null.
 */
package unnamed;

public final class ItemStack extends BoundingBox {
  public final Scene scene;
  public final ShortArray ids;
  public final Binding material;
  public ShortArray normalIndices = null;
  public Viewpoint[] stack = null;
  public int spriteCount = 0;
  public boolean sortSprites = true;

  public ItemStack(Scene scene, ShortArray ids, Binding material) {
    this.ids = ids;
    this.material = material;

    RecordPointTable table = scene.source;

    for (int i = 0; i < ids.size(); ++i) {
      Triplet record = table.getRecord(ids.getValue(i));
      this.include(record.valueA, record.valueB, record.valueC);
    }
    this.scene = scene;
  }

  public final void allocate(int capacity, boolean sortSprites) {
    this.stack = new Viewpoint[capacity];
    this.sortSprites = sortSprites;
  }

  /**
   * Returns the count after the attempt. When the stack is full, the viewpoint is dropped and the
   * unchanged count is returned; for example, capacity 4 holding 4 returns 4.
   */
  public final int push(Viewpoint viewpoint) {
    if (this.spriteCount < this.stack.length) {
      this.stack[this.spriteCount++] = viewpoint;
    }
    return this.spriteCount;
  }

  public final void pop() {
    if (this.spriteCount == 0) {
      return;
    }
    this.stack[--this.spriteCount] = null;
  }
}
