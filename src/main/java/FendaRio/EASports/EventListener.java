/*
 * Declares a single boolean callback that receives the MIDlet, an event type, an integer parameter
 * and a data object.
 */
package FendaRio.EASports;

import javax.microedition.midlet.MIDlet;

public interface EventListener {
    public abstract boolean handleEvent(MIDlet midlet, int type, int param, Object data);
}
