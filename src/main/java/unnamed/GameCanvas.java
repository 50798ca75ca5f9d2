/*
 * Drives a stack of EventListener screens on a MIDP canvas, where only the top screen gets
 * per-frame updates and key events. Each paint measures the frame time and sends the top screen
 * its update event. If a redraw was requested, it then sends the remembered screen a draw event
 * with either the screen graphics or an off-screen buffer, queues another repaint and sleeps 30
 * ms, so painting runs as a continuous loop. Push and pop ask the leaving screen first and the
 * arriving screen second, and either one can refuse. Frame timing, canvas size and one saved clip
 * rectangle are static and shared by all instances.
 */
package unnamed;

import FendaRio.EASports.EventListener;

import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas {

    /**
     * Milliseconds between the two most recent paint frames, as set by updateFrameTime.
     */
    public static int frameTime;
    public static long lastTimestamp;
    public static long now;
    public Stack screens;
    public MIDlet midlet;
    /**
     * Set by requestRedraw; cleared when a frame draws and at the start of every pop.
     */
    public boolean redrawPending;
    /**
     * When false, paint does nothing; hide and exit events clear it, while show and frame updates
     * set it.
     */
    private boolean running;
    /**
     * Screen that receives the draw event; only setPendingScreen changes it, and only while a
     * redraw is pending.
     */
    private EventListener currentScreen;
    private Image backBuffer;
    private Graphics backGraphics;
    private boolean useBuffer;
    private boolean hidden;
    public static final Integer NO_ARG = new Integer(0);
    public static int canvasWidth, canvasHeight;
    public static int clipX, clipY, clipWidth, clipHeight;

    /**
     * Stores the time elapsed since the previous call, e.g. timestamps 1000 then 1033 give a
     * frameTime of 33.
     */
    private static void updateFrameTime() {
        now = System.currentTimeMillis();
        frameTime = (int) (now - lastTimestamp);
        lastTimestamp = now;
    }

    public final EventListener getTopScreen() {
        if (screens.empty()) {
            return null;
        }
        return (EventListener) screens.peek();
    }

    public GameCanvas(MIDlet midlet, int flags) {
        screens = new Stack();
        running = true;
        currentScreen = null;
        useBuffer = false;
        hidden = false;
        this.midlet = midlet;
        running = true;
        canvasWidth = getWidth();
        canvasHeight = getHeight();
    }

    public final void setFullScreenMode(boolean b) {
        super.setFullScreenMode(b);
        // Full-screen mode changes the usable size, so the shared width and height are read again.
        if (b) {
            canvasWidth = getWidth();
            canvasHeight = getHeight();
        }
    }

    /**
     * Creates an off-screen image of the current canvas size when the platform does not
     * double-buffer, or always when force is true; paint then draws into it and copies it to the
     * screen.
     */
    public final void enableBuffer(boolean force) {
        if (!isDoubleBuffered() || force) {
            useBuffer = true;
            backBuffer = Image.createImage(getWidth(), getHeight());
            backGraphics = backBuffer.getGraphics();
        }
    }

    public final void paint(Graphics graphics) {
        if (hidden) {
            return;
        }
        if (!running) {
            return;
        }

        // Timing is taken before the update, so screens see this frame's elapsed time.
        updateFrameTime();

        runFrame();

        if (redrawPending) {
            // The flag is cleared before the draw event, so a request made while drawing schedules
            // the next frame.
            redrawPending = false;
            if (currentScreen != null) {
                if (useBuffer) {
                    currentScreen.handleEvent(midlet, 65530, 0, backGraphics);
                    graphics.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
                } else {
                    currentScreen.handleEvent(midlet, 65530, 0, graphics);
                }
            }
        }
        // Requesting another paint keeps the loop going, and the 30 ms sleep bounds the frame
        // rate; an interrupted sleep is ignored.
        repaint();
        try
        {
            Thread.sleep(30);
        }
        catch(Exception e)
        {
        }
    }

    private void runFrame() {
        notifyTopScreen();
    }

    // Sends the per-frame update event to the top screen.
    private void notifyTopScreen() {
        EventListener event = null;
        if (!screens.empty()) {
            event = (EventListener) screens.peek();
            event.handleEvent(midlet, 65535, 0, NO_ARG);
            // The handler may have pushed or popped screens, so the top is read again; it becomes
            // the draw target only if a redraw was requested.
            if (!screens.empty()) {
                EventListener newTop = (EventListener) screens.peek();
                setPendingScreen(newTop);
            }
        }
        running = true;
    }

    /**
     * Routes events to the top screen: keyPressed and keyReleased send 257 and 258, showNotify
     * sends 3 and hideNotify sends 2. Returns false on an empty stack and for types 0 to 3.
     */
    public final boolean handleKey(int type, int param) {
        if (screens.empty()) {
            return false;
        }

        EventListener listener = (EventListener) screens.peek();

        boolean handled = true;
        switch (type) {
            default:
				{
					handled = listener.handleEvent(midlet, type, param, null);
					// An unhandled key 10000 closes the top screen
					if (!handled && type == 257 && param == 10000) {
						switch (param) {
						case 10000:
							if (listener != null) {
								popWithEvent(param);
								// handled becomes false once the last screen is gone, and the
								// frame loop stops.
								handled = !screens.empty();
								if (!handled) {
									running = false;
								}
							}
							break;
						}
					}
					// The draw target becomes the screen that received the key, even if it was
					// just popped, provided a redraw is pending.
					setPendingScreen(listener);
					break;
				}
			case 2:
				{
					running = false;
					listener.handleEvent(midlet, 65533, param, null);
					handled = false;
					break;
				}

			case 3:
				{
					listener.handleEvent(midlet, 65534, param, null);
					running = true;
					handled = false;
					break;
				}

			case 1:
				{
					// Case 1 stops the loop, sends only the top screen its leave event and then
					// empties the whole stack.
					running = false;
					listener.handleEvent(midlet, 65532, param, null);
					clearScreens();
					handled = false;
					break;
				}

			case 0:
				{
					handled = false;
					break;
				}
		}
        return handled;
    }

    public final boolean pushScreen(EventListener screen) {
        return pushScreenWithData(screen, 0, NO_ARG);
    }

    public final boolean pushScreenWith(EventListener screen, int event) {
        return pushScreenWithData(screen, event, NO_ARG);
    }

    // The current top screen must accept leaving (65532) before the new one is activated (65531).
    public final boolean pushScreenWithData(
        EventListener screen, int event, Object data) {
        EventListener previousScreen = null;
        boolean buffer = false;
        if (!screens.empty()) {
            previousScreen = (EventListener) screens.peek();
            buffer = previousScreen.
                handleEvent(midlet, 65532, event, data);
        }

        // The old top has already received its leave event at this point, even if the new screen
        // now refuses and is not pushed.
        if (previousScreen == null || buffer) {
            if (screen.handleEvent(midlet,
                                   65531, event, data)) {
                // Stack.push returns the pushed screen, so any non-null screen reaching here
                // yields true.
                if (screens.push(screen) != null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Pops only if the top accepts the leave event, then sends the activate event to the screen
     * below. A false result after the pop means the new top refused, but the pop has already
     * happened.
     */
    public final boolean popWithEvent(int event, Object data) {
        redrawPending = false;
        if (screens.empty()) {
            return false;
        }
        EventListener currentScreen = (EventListener) screens.peek();
        if (!currentScreen.handleEvent(midlet,
                              65532, event, data)) {
            return false;
        }
        screens.pop();
        if (!screens.empty()) {
            EventListener nextScreen = (EventListener) screens.peek();
            if (!nextScreen.handleEvent(midlet, 65531, event, data)) {
                return false;
            }
        }
        return true;
    }

    public final boolean popScreen() {
        return popWithEvent(0, NO_ARG);
    }
    
    private boolean popWithEvent(int fromId) {
        return popWithEvent(fromId, NO_ARG);
    }

    public final void resume(int fromId) {
        running = true;
    }

    public static int getFrameTime() {
        return frameTime;
    }

    public final void requestRedraw() {
        redrawPending = true;
    }

    /**
     * Keeping the old target when no redraw is pending means a newly pushed screen is not drawn
     * until it asks for a redraw.
     */
    private void setPendingScreen(EventListener screen) {
        if (redrawPending) {
            currentScreen = screen;
        }
    }

    private void clearScreens() {
        while (!screens.empty()) {
            screens.peek();
            screens.pop();
        }
    }

    public final void showNotify() {
        // Resetting the timestamp keeps the first frame after showing from counting the time spent
        // hidden.
        lastTimestamp = System.currentTimeMillis();
        handleKey(3, 0);
        hidden = false;
    }
    
    public final void hideNotify() {
        handleKey(2, 0);
        hidden = true;
    }
    
    public final void keyPressed(int code) {
        handleKey(257, code);
    }
    
    public final void keyReleased(int code) {
        handleKey(258, code);
    }
    
    /**
     * A single saved rectangle is shared by all callers, so a second save overwrites the first
     * before any restore.
     */
    public static void saveClip(Graphics graphics) {
        clipX = graphics.getClipX();
        clipY = graphics.getClipY();
        clipWidth = graphics.getClipWidth();
        clipHeight = graphics.getClipHeight();
    }
    
    public static void restoreClip(Graphics graphics) {
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
