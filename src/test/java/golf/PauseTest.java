/*
 * Tests the pause menu during a round. The first test pauses after choosing another club, visits
 * the scorecard and resumes, then compares the hole, the ball's rest position, the stroke count
 * and the club index with their values before the pause. The second leaves the round with Quit
 * Round, exits the MIDlet, restarts on the same record store and resumes the saved round at the
 * same ball and stroke.
 */
package golf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PauseTest {
    /**
     * Joins the hole, the ball's rest position and the current player's strokes on that hole into
     * one string; equal strings before and after mean the shot was neither lost nor counted twice.
     */
    private static String ballAndStroke(Emu emu) {
        Object ball = Emu.get(Emu.get(emu.scene(), "ballTracker"), "restPos");
        Object round = emu.gameState();
        return "hole " + Emu.get(round, "hole") + " ball " + Emu.get(ball, "x") + "," + Emu.get(ball, "z")
                + " strokes " + ((byte[][]) Emu.get(round, "strokes"))[(Byte) Emu.get(round, "currentPlayer")][(Byte) Emu.get(round, "hole")];
    }

    @Test
    void pauseShowsTheScorecardAndResumeKeepsTheShot() {
        Emu emu = new Emu();
        emu.startToMainMenu();
        emu.key(-5);
        // One shot is played first, so there is a stroke and a moved ball to compare.
        emu.waitToAim();
        emu.playShot();
        emu.waitToAim();
        emu.key(-1);                            // another club
        // The swing object is fetched once, and the later check reads clubIndex from this same
        // object.
        Object swing = Emu.get(emu.scene(), "swing");
        int club = (Integer) Emu.get(swing, "clubIndex");
        String shot = ballAndStroke(emu);

        // 10000 opens the pause menu (page 8); from the scorecard (page 9), -22 goes back to it.
        emu.key(10000);
        emu.waitFor("the pause menu", () -> emu.topName().equals("GameController") && emu.menu() == 8, 5000);
        emu.key(-2);
        emu.key(-2);
        emu.key(-2);                            // Scorecard
        emu.key(-5);
        emu.waitFor("the scorecard", () -> emu.menu() == 9, 5000);
        emu.key(-22);
        emu.waitFor("the pause menu", () -> emu.menu() == 8, 5000);
        emu.key(-22);                           // Resume
        emu.waitFor("the game", () -> emu.topName().equals("ShotScene") && emu.sceneState() == 4, 5000);

        assertEquals(shot, ballAndStroke(emu));
        assertEquals(club, (Integer) Emu.get(swing, "clubIndex"));
    }

    @Test
    void roundLeftWithQuitRoundContinuesAfterARestart() {
        // A shared store id lets the restarted game find the round saved by Quit Round.
        String store = "pause-" + System.nanoTime();
        Emu emu = new Emu("src/test/resources/test.jad", store);
        emu.startToMainMenu();
        emu.key(-5);
        emu.waitToAim();
        emu.playShot();
        emu.waitToAim();
        String shot = ballAndStroke(emu);
        emu.key(10000);
        emu.waitFor("the pause menu", () -> emu.menu() == 8, 5000);
        emu.key(-1);                            // Quit Round, the last row
        emu.key(-5);
        emu.waitFor("the main menu", () -> emu.menu() == 0, 5000);
        emu.key(10000);                         // quit the game
        emu.waitFor("the quit dialog", () -> emu.topName().equals("MenuScreen2"), 5000);
        emu.key(-21);
        emu.waitFor("the MIDlet to end", () -> !emu.running(), 5000);

        // Same store: Play Now now raises dialog 220, -22 declines it and leaves the saved round
        // in place, and Resume then takes the first row.
        Emu again = new Emu("src/test/resources/test.jad", store);
        again.startToMainMenu();
        again.key(-2);                          // Play Now: a new round would replace the saved one
        again.key(-5);
        again.waitFor("dialog 220", () -> again.topName().equals("MenuScreen2"), 5000);
        again.key(-22);
        again.waitFor("the main menu", () -> again.topName().equals("GameController"), 5000);
        again.key(-5);                          // Resume, the first row while a round is saved
        again.waitToAim();
        assertEquals(shot, ballAndStroke(again));
        assertTrue(again.running());
    }
}
