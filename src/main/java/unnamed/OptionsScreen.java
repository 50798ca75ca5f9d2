package unnamed;

import FendaRio.EASports.EventListener;

import javax.microedition.midlet.MIDlet;

/**
 * The download screen.
 */
public final class OptionsScreen implements EventListener {
    public final boolean handleEvent(MIDlet midlet, int event, int param, Object data) {
        return false;
    }
}
