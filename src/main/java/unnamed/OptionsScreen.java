/*
 * Keeps one download's whole course in progress: entry starts the fetch, each tick polls it, and
 * key presses act only after a failure. A negative progress is the error state that both the key
 * handler and paint test, so a failed start and a negative poll result lead to the same choice
 * between retrying and giving up. The golfer or course is marked installed only when the poll
 * reaches exactly 100.
 */
package unnamed;

import FendaRio.EASports.EventListener;
import FendaRio.EASports.Mobile;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The download screen: MenuScreen pushes it with GameState.pathA (a golfer) or pathB (a
 * course) holding the pak's file name. NetworkManager fetches the pak into the record stores
 * while the bar grows; at 100 the golfer or course is marked installed. On an error the left
 * soft key tries again (message 22 back to MenuScreen) and the right one gives up.
 */
public final class OptionsScreen implements EventListener {
    /**
     * Chosen by identity, not by text: it is true only when the buffer passed in is the
     * GameState.pathA object itself.
     */
    private boolean golfer;
    /**
     * Catalogue index taken at entry, so the installed flag lands on the golfer or course that was
     * selected then.
     */
    private int slot;
    /**
     * -1 marks failure, 0 to 99 a download under way, 100 the end; polling stops outside 0 to 99.
     */
    private int progress;

    public final boolean handleEvent(MIDlet midlet, int event, int param, Object data) {
        Mobile mobile = (Mobile) midlet;
        switch (event) {
            case 65531:
                if (data instanceof StringBuffer) {
                    golfer = data == GameState.pathA;
                    slot = golfer ? mobile.gameState.selectionA : mobile.gameState.selectionB;
                    progress = NetworkManager.startDownload(data.toString()) ? 0 : -1;
                }
                return true;
            case 65532:
            case 65533:
            case 65534:
                return true;
            case 65535:
                if (progress >= 0 && progress < 100) {
                    progress = NetworkManager.getProgress();
                    // The flag is set before applyChanges so the saved store includes it; the
                    // download is cancelled and the screen popped only after that.
                    if (progress == 100) {
                        (golfer ? GameState.usedA : GameState.usedB)[slot] = true;
                        mobile.gameState.applyChanges();
                        NetworkManager.cancelDownload();
                        mobile.canvas.popScreen();
                        return true;
                    }
                }
                mobile.canvas.requestRedraw();
                return true;
            case 65530:
                paint(mobile, (Graphics) data);
                return true;
            case 257:
                // Keys do nothing while downloading; in the error state -21, -5 and 53 queue -21,
                // and -22 queues -22.
                if (progress < 0 && (param == -21 || param == -5 || param == 53)) {
                    mobile.pendingEvent = -21;
                } else if (progress < 0 && param == -22) {
                    mobile.pendingEvent = -22;
                }
                return true;
            case 28674:
                NetworkManager.cancelDownload();
                // The Integer argument is 1 for the retry key -21 and 0 for any other key.
                mobile.canvas.popWithEvent(22, new Integer(param == -21 ? 1 : 0));
                return true;
            default:
                return false;
        }
    }

    private void paint(Mobile mobile, Graphics g) {
        mobile.background.paint(g);
        int y = mobile.screenHeight >> 1;
        g.setColor(0);
        g.fillRect(0, y - mobile.fontHeight - 8, mobile.screenWidth, mobile.fontHeight * 2 + 16);
        StringBuffer name = golfer ? mobile.getGolferName(slot) : mobile.getCourseName(slot);
        StringBuffer text = new StringBuffer().append(mobile.labelTable.getLabel(31)).append(' ').append(name);
        mobile.font.drawText(g, progress < 0 ? mobile.labelTable.getLabel(210) : text, 0, y - mobile.fontHeight - 4, 0, 2);
        g.setColor(0xFFE040);
        // The fill scales with progress: a 176-pixel screen gives a 160-pixel frame and 80 pixels
        // at 50; the error value draws no fill.
        g.fillRect(8, y + 4, (mobile.screenWidth - 16) * Math.max(progress, 0) / 100, 6);
        g.setColor(0xFFFFFF);
        g.drawRect(8, y + 4, mobile.screenWidth - 16, 6);
        if (progress < 0) {
            mobile.paintHud(g, mobile.labelTable.getLabel(211), mobile.labelTable.getLabel(12));
        } else {
            mobile.paintHud(g, null, null);
        }
    }
}
