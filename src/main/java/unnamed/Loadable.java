/*
 * A screen listener that also reports loading progress within a time budget.
 */
package unnamed;

import FendaRio.EASports.EventListener;

public interface Loadable extends EventListener {
    public abstract int pollProgress(long budgetMs);
    public abstract boolean cancelLoading();
}
