package unnamed;

/**
 * One entry of a menu page in tw.mnu: a row or a soft key, with the action it runs, the menu
 * it opens (targetMenu) and the label it shows (id).
 */
public final class Frame {
    public int targetMenu;
    public int id;
    public int action;

    public Frame(int targetMenu, int id, int action) {
        this.targetMenu = targetMenu;
        this.id = id;
        this.action = action;
    }

    /**
     * The label is looked up in table on every call; nothing is kept here.
     */
    public final StringBuffer render(LabelTable table) {
        return table.getLabel(id);
    }
}
