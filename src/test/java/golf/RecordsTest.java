/*
 * Checks the statistics and trophies that gameState keeps across runs. One quick round must add to
 * the rounds, holes, score and drive statistics and to the first-round trophy. The values must
 * survive a restart on the same store, and each Reset Data choice must clear only its own part.
 */
package golf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RecordsTest {
    /**
     * Only element 0 of each int array field is read.
     */
    private static int stat(Emu emu, String name) {
        return ((int[]) Emu.get(emu.gameState(), name))[0];
    }

    private static int trophy(Emu emu, int index) {
        // stats is indexed by trophy first, then element 0.
        return ((int[][]) Emu.get(emu.gameState(), "stats"))[index][0];
    }

    @Test
    void aRoundIsCountedAndKeptAndEachResetClearsItsPartOnly() {
        String store = "records-" + System.nanoTime();
        Emu emu = new Emu("src/test/resources/test.jad", store);
        emu.startToMainMenu();
        emu.key(-5);
        int strokes = emu.playRound();
        emu.key(-21);
        emu.waitFor("the main menu", () -> emu.menu() == 0, 10000);

        assertEquals(1, stat(emu, "valuesC"), "rounds");
        assertEquals(1, stat(emu, "valuesE"), "holes");
        String[] byScore = {"valuesG", "valuesG", "valuesN", "valuesO", "valuesP", "valuesQ"};
        // Picks the statistic by strokes relative to the par 4, index strokes - 4 + 3 clamped to
        // 0..5: 4 strokes gives 3, valuesO; 2 or fewer give valuesG, which fills both index 0 and
        // index 1; 6 or more give valuesQ.
        assertEquals(1, stat(emu, byScore[Math.min(Math.max(strokes - 4 + 3, 0), 5)]), "the score of a par 4 in " + strokes);
        assertTrue(stat(emu, "valuesJ") > 2000, "the drive");
        assertEquals(1, trophy(emu, 0), "first round");

        // Same store, so the counts read after the restart come from saved records.
        Emu again = new Emu("src/test/resources/test.jad", store);
        again.startToMainMenu();
        assertEquals(1, stat(again, "valuesC"));
        assertEquals(1, trophy(again, 0));

        again.key(-2);
        again.key(-2);                          // Records
        again.key(-5);
        again.waitFor("Records", () -> again.menu() == 15, 5000);
        again.key(-1);                          // Reset Data
        again.key(-5);
        again.waitFor("Reset Data", () -> again.menu() == 16, 5000);
        again.key(-2);                          // Reset Trophies
        again.key(-5);
        again.waitFor("dialog 215", () -> again.topName().equals("MenuScreen2"), 5000);
        again.key(-21);
        again.waitFor("Reset Data", () -> again.topName().equals("GameController"), 5000);
        // Reset Trophies clears trophy 0 but leaves the rounds statistic; Reset All below clears
        // that too.
        assertEquals(0, trophy(again, 0), "trophies cleared");
        assertEquals(1, stat(again, "valuesC"), "statistics kept");

        again.key(-2);
        again.key(-2);                          // Reset All
        again.key(-5);
        again.waitFor("dialog 217", () -> again.topName().equals("MenuScreen2"), 5000);
        again.key(-21);
        again.waitFor("Reset Data", () -> again.topName().equals("GameController"), 5000);
        assertEquals(0, stat(again, "valuesC"), "statistics cleared");
    }
}
