package FendaRio.EASports;

import javax.microedition.midlet.MIDlet;

public interface EventListener {
    public abstract boolean handleEvent(MIDlet midlet, int target, int event, Object param);
}
