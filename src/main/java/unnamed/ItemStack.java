package unnamed;

public final class ItemStack extends BoundingBox {
  public final Scene config;
  public final ShortArray ids;
  public final Binding listener;
  public ShortArray spare = null;
  public Viewpoint[] stack = null;
  public int depth2 = 0;
  public boolean cyclic = true;

  public ItemStack(Scene scene, ShortArray ids, Binding listener) {
    this.ids = ids;
    this.listener = listener;

    RecordPointTable table = scene.source;

    for (int i = 0; i < ids.size(); ++i) {
      Triplet record = table.getRecord(ids.getValue(i));
      this.include(record.valueA, record.valueB, record.valueC);
    }
    this.config = scene;
  }

  public final void allocate(int capacity, boolean cyclic) {
    this.stack = new Viewpoint[capacity];
    this.cyclic = cyclic;
  }

  public final int push(Viewpoint viewpoint) {
    if (this.depth2 < this.stack.length) {
      this.stack[this.depth2++] = viewpoint;
    }
    return this.depth2;
  }

  public final void pop() {
    if (this.depth2 == 0) {
      return;
    }
    this.stack[--this.depth2] = null;
  }
}
