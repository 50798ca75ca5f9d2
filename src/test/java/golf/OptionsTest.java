/*
 * Checks the Options menu and the More Games row against the game's internal state. One test
 * changes sound, music and units, confirms that OK keeps them and Back discards them, then starts
 * a second emulator on the same record store to see what was saved and how music and sound
 * interact. The other starts three emulators with different JAD files and checks whether the row
 * exists and what choosing it does. Helpers read option bytes from gameState, format numbers
 * through the game's formatStat, and read SoundManager's static flag through the MIDlet's own
 * class loader.
 */
package golf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class OptionsTest {
    private static byte option(Emu emu, String name) {
        return (Byte) Emu.get(emu.gameState(), name);
    }

    /**
     * Expects the main menu with the cursor on its first row: three -2 presses reach Options, -5
     * opens it, and menu page 1 is then awaited.
     */
    private static void openOptions(Emu emu) {
        emu.key(-2);
        emu.key(-2);
        emu.key(-2);                            // Options
        emu.key(-5);
        emu.waitFor("Options", () -> emu.menu() == 1, 5000);
    }

    private static String readout(Emu emu, int value, int unit) {
        // formatStat returns the number and leaves the unit text in the MIDlet's valueText field,
        // so the call must come before that field is read; the units option decides the system, as
        // in 1600 giving 109 yds in yards and 100 m in metres.
        int shown = (Integer) Emu.call(emu.mobile, "formatStat", value, unit, (int) option(emu, "unitsOption"));
        return shown + " " + Emu.get(emu.mobile, "valueText");
    }

    @Test
    void optionsAreKeptByOkRestoredByCancelAndSurviveARestart() {
        // Fresh store id, reused by the second emulator below so the saved options can be checked
        // after the restart.
        String store = "options-" + System.nanoTime();
        Emu emu = new Emu("src/test/resources/test.jad", store);
        emu.startToMainMenu();
        assertEquals("109 yds", readout(emu, 1600, 0));
        assertEquals("30 mph", readout(emu, 219, 1));       // a wind or ball speed of 13.7 m/s
        openOptions(emu);
        emu.key(-4);                            // sound off
        emu.key(-2);
        emu.key(-4);                            // music off
        emu.key(-2);
        emu.key(-2);
        emu.key(-4);                            // units: metres
        emu.key(-21);                           // OK
        emu.waitFor("the main menu", () -> emu.menu() == 0, 5000);
        assertEquals(0, option(emu, "soundOption"));
        assertEquals(0, option(emu, "musicOption"));
        assertEquals(1, option(emu, "unitsOption"));
        assertFalse(soundEnabled(emu), "sound off silences the effects too");
        assertEquals("100 m", readout(emu, 1600, 0));
        assertEquals("1368 cm/s", readout(emu, 219, 1));    // the same speed in metric

        openOptions(emu);
        emu.key(-2);
        emu.key(-2);
        emu.key(-2);
        emu.key(-4);                            // units back to yards, then Back: nothing kept
        emu.key(10000);
        emu.waitFor("the main menu", () -> emu.menu() == 0, 5000);
        // Still 1, the value saved by the earlier OK; the yards choice made before Back was
        // dropped.
        assertEquals(1, option(emu, "unitsOption"));

        // Same store id: the second game reads the options saved by the first. Sound comes back on
        // because the start-up prompt is answered again, while music and units keep their saved
        // values.
        Emu again = new Emu("src/test/resources/test.jad", store);
        again.startToMainMenu();                // the prompt's answer: sound on
        assertEquals(1, option(again, "soundOption"));
        assertTrue(soundEnabled(again));
        assertEquals(0, option(again, "musicOption"));
        assertEquals(1, option(again, "unitsOption"));

        openOptions(again);
        again.key(-2);
        again.key(-4);
        again.key(-4);                          // music on, then off: all sound stops
        // Polled with waitFor, since the flag may change only after the key call returns.
        again.waitFor("the sound to stop", () -> !soundEnabled(again), 5000);
        again.key(-4);                          // music on again
        again.waitFor("the sound to come back with the music", () -> soundEnabled(again), 5000);
    }

    /**
     * Loaded through the MIDlet's class loader so the class found is the one the game runs;
     * soundEnabled is a public static field, hence getField and a null target.
     */
    private static boolean soundEnabled(Emu emu) {
        try {
            Class<?> manager = Class.forName("unnamed.SoundManager", true, emu.mobile.getClass().getClassLoader());
            return manager.getField("soundEnabled").getBoolean(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Maps each frame of the menu model's first sequence to its label in labelTable by frame id,
     * giving the main menu rows in order; String.valueOf turns a missing label into "null".
     */
    private static List<String> mainMenuRows(Emu emu) {
        Object labels = Emu.get(Emu.get(emu.mobile, "labelTable"), "labels");
        Object model = Emu.get(Emu.get(Emu.get(emu.mobile, "gameController"), "screen"), "menuModel");
        List<?> frames = (List<?>) Emu.get(((Object[]) Emu.get(model, "sequences"))[0], "frames");
        return frames.stream().map(f -> String.valueOf(((Object[]) labels)[(Integer) Emu.get(f, "id")])).toList();
    }

    @Test
    void moreGamesDoesWhatTheJadSelects() {
        // Three JAD files: the default has no More Games row, static.jad leads to menu page 12,
        // and with wap.jad a dialog appears whose confirmation makes a platform request and ends
        // the MIDlet.
        Emu none = new Emu();
        none.startToMainMenu();
        assertFalse(mainMenuRows(none).contains("More Games"), "no MoreGames_Impl: no row");

        Emu page = new Emu("src/test/resources/static.jad");
        page.startToMainMenu();
        // The row index found in static.jad's menu is reused below for wap.jad.
        int row = mainMenuRows(page).indexOf("More Games");
        for (int i = 1; i < row; i++) {
            page.key(-2);
        }
        page.key(-5);
        page.waitFor("the more games page", () -> page.menu() == 12, 5000);

        Emu wap = new Emu("src/test/resources/wap.jad");
        wap.startToMainMenu();
        for (int i = 1; i < row; i++) {
            wap.key(-2);
        }
        wap.key(-5);
        wap.waitFor("dialog 330", () -> wap.topName().equals("MenuScreen2"), 5000);
        wap.key(-21);
        wap.waitFor("the MIDlet to end", () -> !wap.running(), 5000);
        // Exactly one request is expected, since platformRequests keeps every URL in call order.
        assertEquals(List.of("http://127.0.0.1:9/more-games"), wap.platformRequests);
    }
}
