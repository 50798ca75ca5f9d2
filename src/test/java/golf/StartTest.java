package golf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StartTest {
    @Test
    void startReachesTheMainMenuOverTheHoleAndExitAsksFirst() {
        Emu emu = new Emu();
        emu.startToMainMenu();
        assertEquals(100, (Integer) Emu.get(Emu.get(emu.mobile, "holeRenderer"), "state"), "backdrop hole loaded");

        // back key on the main menu: the quit dialog; No returns to the menu
        emu.key(10000);
        emu.waitFor("the quit dialog", () -> emu.topName().equals("MenuScreen2"), 5000);
        emu.key(-22);
        emu.waitFor("the main menu again", () -> emu.topName().equals("GameController") && emu.menu() == 0, 5000);
        assertTrue(emu.running());

        // the Exit row, then Yes: the MIDlet ends
        for (int i = 0; i < 9 && !"Exit".equals(rowLabel(emu)); i++) {
            emu.key(-2);
        }
        assertEquals("Exit", rowLabel(emu));
        emu.key(-5);
        emu.waitFor("the quit dialog", () -> emu.topName().equals("MenuScreen2"), 5000);
        emu.key(-21);
        emu.waitFor("the MIDlet to end", () -> !emu.running(), 5000);
        assertFalse(emu.running());
    }

    private static String rowLabel(Emu emu) {
        Object screen = Emu.get(Emu.get(emu.mobile, "gameController"), "screen");
        Object model = Emu.get(screen, "menuModel");
        return String.valueOf(Emu.call(model, "renderFrame", Emu.get(emu.mobile, "labelTable"), emu.menuRow()));
    }
}
