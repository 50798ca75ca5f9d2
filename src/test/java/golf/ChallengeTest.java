/*
 * Both tests drive the game in an Emu from its main menu with key presses, waiting after each menu
 * step until the menu id or the top screen's class name shows the game has caught up. Results are
 * then read straight from the game's objects through Emu.get and Emu.call. The first test plays
 * the closest-to-the-pin challenge and checks its medal, result dialog and final details line. The
 * second enters Practice and checks the course loaded and the game type.
 */
package golf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class ChallengeTest {
    @Test
    void closestToThePinGivesTheMedalItsThresholdSays() {
        Emu emu = new Emu();
        emu.startToMainMenu();
        emu.key(-2);                            // Game Modes
        emu.key(-5);
        emu.waitFor("Game Modes", () -> emu.menu() == 2, 5000);
        emu.key(-2);                            // Challenges
        emu.key(-5);
        emu.waitFor("Challenges", () -> emu.menu() == 11, 5000);
        emu.key(-4);                            // challenge 2 of 3: closest to the pin
        emu.key(-21);                           // Play
        // playRound plays the round out and returns how many shots it took; this challenge allows
        // three.
        int attempts = emu.playRound();

        assertEquals(3, attempts);
        Object scene = emu.scene();
        int score = (Integer) Emu.get(scene, "score");
        int goal = (Integer) Emu.get(scene, "goal");
        assertEquals(480, goal, "the Amateur goal of peb.chd's second challenge");
        int[][][] awards = (int[][][]) Emu.get(emu.gameState(), "stats3");
        // The first award slot of challenge index 1 is 1 exactly when the nearest score is within
        // the goal, so a score of 480 against 480 earns it and 481 does not.
        assertEquals(score <= goal ? 1 : 0, awards[1][0][0], "nearest " + score + " against " + goal);
        emu.waitFor("the result dialog", () -> emu.topName().equals("MenuScreen2"), 5000);
        emu.key(-21);
        emu.waitFor("the result", () -> emu.topName().equals("ShotScene"), 5000);
        emu.screen();
        // The selection panel's text buffer must hold the last shot's line once the result has
        // been dismissed back to the shot scene.
        assertEquals("Shot 3 of 3", String.valueOf(Emu.get(Emu.get(emu.mobile, "selectionPanel"), "textBuffer")),
                "the details' last line, after the last shot");
        emu.key(-21);
        emu.waitFor("the main menu", () -> emu.menu() == 0, 5000);
    }

    @Test
    void practiceStartsOnTheChosenCourseWithoutAScorecard() {
        Emu emu = new Emu();
        emu.startToMainMenu();
        emu.key(-2);
        emu.key(-5);
        emu.waitFor("Game Modes", () -> emu.menu() == 2, 5000);
        emu.key(-2);
        emu.key(-2);                            // Practice
        emu.key(-5);
        emu.waitFor("Practice", () -> emu.menu() == 13, 5000);
        emu.key(-21);
        emu.waitToAim();
        assertEquals("peb01.hgo", String.valueOf(Emu.get(emu.mobile, "fileNameBuffer")));
        // The stored value is a Byte, so it is unboxed to byte before being compared with the int
        // 3.
        assertEquals(3, (byte) (Byte) Emu.get(emu.gameState(), "gameType"));
        assertFalse((Boolean) Emu.call(emu.scene(), "hasExtras"), "no scorecard in practice");
    }
}
