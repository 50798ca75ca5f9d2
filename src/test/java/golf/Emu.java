/*
 * Boots the game MIDlet inside MicroEmulator with a headless display and drives it the way a
 * player would, with raw key presses, while reading its internals through reflection. The
 * constructor builds an emulator context whose display, input method and fonts are the J2SE ones,
 * applies the device file and JAD, and starts the MIDlet. The instance left current becomes
 * mobile, the root every accessor walks fields from. Key helpers sleep after each event so the
 * game thread can react, and waitFor polls a condition while forcing repaints until it holds or
 * its deadline passes. Reflection helpers search superclasses and turn failures into
 * AssertionError.
 */
package golf;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/** Runs the MIDlet in MicroEmulator in this JVM, with no window; the game's objects are read by reflection. */
final class Emu {
    static final String MIDLET = "FendaRio.EASports.Mobile";
    static final String DEVICE = "golf/device.xml";

    /**
     * Headless display handed to the emulator through the context; screen() reads the painted
     * frame back out of its display image.
     */
    final NoUiDisplayComponent displayComponent = new NoUiDisplayComponent();
    /**
     * Every URL the MIDlet passes to platformRequest, in call order, so tests can check them; the
     * context only records the URL and returns false.
     */
    final List<String> platformRequests = new ArrayList<>();
    /**
     * Context the emulator core asks for its display, input and font services; each is created
     * once per Emu, and resources load through the class of whichever MIDlet is current at the
     * moment of the call.
     */
    final EmulatorContext context = new EmulatorContext() {
        final InputMethod im = new J2SEInputMethod();
        final DeviceDisplay dd = new J2SEDeviceDisplay(this);
        final FontManager fm = new J2SEFontManager();
        public DisplayComponent getDisplayComponent() { return displayComponent; }
        public InputMethod getDeviceInputMethod() { return im; }
        public DeviceDisplay getDeviceDisplay() { return dd; }
        public FontManager getDeviceFontManager() { return fm; }
        public InputStream getResourceAsStream(String name) { return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name); }
        public boolean platformRequest(String url) { platformRequests.add(url); return false; }
    };
    /**
     * The MIDlet started by the constructor, held as Object because all access to it goes through
     * the reflection helpers.
     */
    final Object mobile;

    /** Starts the game; the record stores are files under the id, kept for a later start with the same id. */
    Emu(String jad, String storeId) {
        // Parameters are applied by initParams before initMIDlet starts the MIDlet, so the device,
        // store and JAD choices are in place at launch.
        Common common = new Common(context);
        // File-backed record stores keyed by storeId: two Emu instances built with the same id see
        // the same saved data, which the restart tests rely on.
        List<String> params = new ArrayList<>(List.of("--rms", "file", "--id", storeId));
        // -d names the device file, then the MIDlet class, and --propertiesjad gives the JAD whose
        // properties the game reads.
        params.addAll(List.of("-d", DEVICE, MIDLET, "--propertiesjad", jad));
        common.initParams(params, new DeviceEntry("Default device", null, DEVICE, true, false), J2SEDevice.class);
        common.initMIDlet(true);
        // Read once, right after start; running() re-reads the current MIDlet instead, since that
        // stops matching once the game has ended.
        mobile = MIDletBridge.getCurrentMIDlet();
    }

    /** Starts the game with record stores of its own. */
    Emu(String jad) {
        // System.nanoTime gives each run its own store id, so data saved by other tests does not
        // carry over.
        this(jad, "emu-" + System.nanoTime());
    }

    Emu() {
        this("src/test/resources/test.jad");
    }

    /**
     * True only while a MIDlet is current and its class is the game class; false once it has
     * ended.
     */
    boolean running() {
        MIDlet current = MIDletBridge.getCurrentMIDlet();
        return current != null && current.getClass().getName().equals(MIDLET);
    }

    /**
     * Looked up again on every call rather than cached.
     */
    DisplayAccess da() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key with its raw key code, as the phone sends it. */
    void key(int code) {
        // The 60 ms pauses let the game's thread see the press and the release as separate events
        // before the next key arrives.
        da().keyPressed(code);
        pause(60);
        da().keyReleased(code);
        pause(60);
    }

    /**
     * Press only; release() must follow, and the time between the two is how long the key is held,
     * which playShot uses as swing power.
     */
    void press(int code) {
        da().keyPressed(code);
        pause(60);
    }

    void release(int code) {
        da().keyReleased(code);
        pause(60);
    }

    BufferedImage screen() {
        // repaint followed by serviceRepaints makes pending painting finish before the display
        // image is read.
        da().repaint();
        da().serviceRepaints();
        return (BufferedImage) ((J2SEMutableImage) displayComponent.getDisplayImage()).getImage();
    }

    /** The screen on top of the game canvas' stack. */
    Object top() {
        // May return null, which topName turns into an empty string.
        return call(get(mobile, "canvas"), "getTopScreen");
    }

    String topName() {
        Object top = top();
        return top == null ? "" : top.getClass().getSimpleName();
    }

    /** The menu page MenuScreen shows (index in tw.mnu). */
    int menu() {
        // Returns -1 when the controller has no screen or the screen no menu model, so waitFor's
        // failure message can call it at any moment; otherwise reads the currentIndex field.
        Object screen = get(get(mobile, "gameController"), "screen");
        return screen == null || get(screen, "menuModel") == null ? -1 : (Integer) get(get(screen, "menuModel"), "currentIndex");
    }

    int menuRow() {
        // Goes through getCurrentIndex instead of the field menu() reads, and has no null guard,
        // so a menu must be on screen.
        return (Integer) call(get(get(get(mobile, "gameController"), "screen"), "menuModel"), "getCurrentIndex");
    }

    /**
     * Polls every 20 ms and calls screen() on each pass so repaints are serviced while waiting.
     * The deadline is checked only after the condition fails, and the error names the top screen
     * and menu page to show where the game stood.
     */
    void waitFor(String what, BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (top screen " + topName() + ", menu " + menu() + ")");
            }
            screen();
            pause(20);
        }
    }

    /** From the sound prompt to the main menu. */
    void startToMainMenu() {
        // -21 answers the prompt (OptionsTest relies on this leaving sound on); reaching page 0 of
        // the GameController menu can take up to a minute while the game loads.
        waitFor("the sound prompt", () -> topName().equals("SplashScreen"), 10000);
        key(-21);
        waitFor("the main menu", () -> topName().equals("GameController") && menu() == 0, 60000);
    }

    Object scene() {
        // The game's mainScreen, which holds the shot state, ball tracker, hole position and swing
        // that the other helpers read.
        return get(mobile, "mainScreen");
    }

    int sceneState() {
        return (Integer) get(scene(), "state");
    }

    Object gameState() {
        return get(mobile, "gameState");
    }

    /** Waits until the ball lies still and the golfer aims (state 4), or the round is over (state 30). */
    boolean waitToAim() {
        // Three ways out: the ShotScene aiming or showing standings, a LoadingScreen whose bar has
        // reached 100 (the scorecard between holes), or a MenuScreen2 dialog. Only the aiming case
        // returns true.
        waitFor("the next shot", () -> topName().equals("ShotScene") && (sceneState() == 4 || sceneState() == 30)
                || topName().equals("LoadingScreen") && (Integer) get(top(), "progress") == 100
                || topName().equals("MenuScreen2"), 60000);
        return topName().equals("ShotScene") && sceneState() == 4;
    }

    /** Swings with the chosen club: holds fire as long as the distance needs, as a player would judge it. */
    void playShot() {
        // Hold time is the flat distance to the hole over the club's reach, capped at 1.0, times
        // 1700 ms: a ball 300 units from the hole with a reach of 600 gives 0.5 × 1700 = 850 ms.
        // On lie type 3 a fixed 400 ms is used instead.
        Object scene = scene();
        Object ball = get(get(scene, "ballTracker"), "restPos");
        Object hole = get(scene, "holePos");
        int dx = (Integer) get(hole, "x") - (Integer) get(ball, "x");
        int dz = (Integer) get(hole, "z") - (Integer) get(ball, "z");
        Object swing = get(scene, "swing");
        // clubOrder maps the selected clubIndex to a slot in clubs; that club's highA serves as
        // its reach.
        int slot = ((short[]) get(swing, "clubOrder"))[(Integer) get(swing, "clubIndex")];
        int reach = (Integer) get(((Object[]) get(swing, "clubs"))[slot], "highA");
        long hold = (Integer) get(scene, "lieType") == 3 ? 400 : (long) (Math.min(1.0, Math.sqrt(dx * dx + dz * dz) / reach) * 1700);
        press(-5);
        // press() has already slept 60 ms, so 60 comes off the hold; the 30 ms floor keeps short
        // holds positive. Example: hold 850 sleeps 790, about 850 ms in all.
        pause(Math.max(hold - 60, 30));
        release(-5);
        // Waits for the state to leave aiming, so the next waitToAim cannot see the old state 4
        // and swing a second time.
        waitFor("the swing", () -> sceneState() != 4, 5000);
    }

    /** Plays the holes until the round's standings show; returns the number of swings. */
    int playRound() {
        int swings = 0;
        // The cap of 40 swings makes a ball that never holes out fail the test instead of looping
        // for ever.
        while (swings < 40) {
            if (waitToAim()) {
                playShot();
                swings++;
            } else if (topName().equals("LoadingScreen")) {
                key(-21);                       // the scorecard between holes
            } else {
                // Anything else (the standings in state 30, or a MenuScreen2 dialog) ends the
                // round.
                return swings;
            }
        }
        throw new AssertionError("the round did not end");
    }

    /**
     * Reads a field of any visibility declared in the target's class or a superclass; a null
     * target throws NullPointerException from getClass, not AssertionError.
     */
    static Object get(Object target, String name) {
        try {
            Field field = field(target.getClass(), name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Field.set unboxes the value for primitive fields; a value of the wrong type throws
     * IllegalArgumentException, which is not a ReflectiveOperationException and so is not wrapped.
     */
    static void set(Object target, String name, Object value) {
        try {
            Field field = field(target.getClass(), name);
            field.setAccessible(true);
            field.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        // Searches from the class upward, so a field in a subclass hides a field of the same name
        // higher up; NoSuchFieldException comes only when no class in the chain declares it.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Takes the first declared method with the name and argument count, without checking parameter
     * types, searching the class before its superclasses; among overloads with equal counts, the
     * choice follows getDeclaredMethods' order. Exceptions thrown inside arrive as
     * InvocationTargetException and become AssertionError.
     */
    static Object call(Object target, String name, Object... args) {
        try {
            for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
                for (Method m : c.getDeclaredMethods()) {
                    if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                        m.setAccessible(true);
                        return m.invoke(target, args);
                    }
                }
            }
            throw new AssertionError("no method " + name);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Restores the interrupt flag instead of throwing, so the caller carries on and a later
     * blocking call still sees the interrupt.
     */
    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
