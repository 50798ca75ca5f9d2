package unnamed;

/**
 * One entry of a menu page in tw.mnu: a row or a soft key. width is the action the entry
 * runs, height the menu it opens and id the label it shows.
 */
public final class Frame {
    public int height;
    public int id;
    public int width;

    public Frame(int height, int id, int width) {
        this.height = height;
        this.id = id;
        this.width = width;
    }

    public final StringBuffer render(LabelTable table) {
        return table.getLabel(id);
    }
}
