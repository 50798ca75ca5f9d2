/*
 * Plays rounds through the real game loop with Emu's automatic shots. The tests cover a quick
 * one-hole round, stroke play over a custom choice of holes 1 and 3 with the scorecard between
 * them, backing out on the loading bar, and putting. For putting, it checks that rebuilding the
 * putting grid gives the points already shown and that a tap from beside the cup comes to rest.
 * strokes reads the current player's count for a zero-based hole index.
 */
package golf;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PlayTest {
    private static byte strokes(Emu emu, int hole) {
        Object round = emu.gameState();
        return ((byte[][]) Emu.get(round, "strokes"))[(Byte) Emu.get(round, "currentPlayer")][hole];
    }

    @Test
    void quickPlayHoleIsPlayedToTheCupAndTheRoundEndsAtTheMainMenu() {
        Emu emu = new Emu();
        emu.startToMainMenu();
        emu.key(-5);                            // Play Now: one hole of the built-in course
        int swings = emu.playRound();

        // playRound returns once the standings show; every swing must then appear as a stroke on
        // hole index 0, and at least two are needed.
        assertEquals(30, emu.sceneState(), "standings shown");
        assertEquals(swings, strokes(emu, 0), "every swing counted on hole 1");
        assertTrue(swings >= 2, "a par 4 played in " + swings);
        emu.key(-21);
        emu.waitFor("the main menu", () -> emu.topName().equals("GameController") && emu.menu() == 0, 10000);
    }

    @Test
    void strokePlayOverChosenHolesShowsTheScorecardBetweenThemAndTheStandings() {
        Emu emu = new Emu();
        emu.startToMainMenu();
        emu.key(-2);                            // Game Modes
        emu.key(-5);
        emu.waitFor("Game Modes", () -> emu.menu() == 2, 5000);
        emu.key(-5);                            // Stroke Play
        emu.waitFor("Stroke Play", () -> emu.menu() == 10, 5000);
        emu.key(-2);                            // the Holes row: from 18 holes to custom
        emu.key(-4);
        emu.key(-2);                            // Hole 1 on
        emu.key(-4);
        emu.key(-2);
        emu.key(-2);                            // Hole 3 on
        emu.key(-4);
        // One bit per chosen hole: hole 1 is bit 0 and hole 3 is bit 2, so 1 + 4 = 5.
        assertEquals(5, (Integer) Emu.get(emu.gameState(), "flagBits"));
        emu.key(-21);                           // Play

        boolean[] scorecard = {false};
        emu.waitToAim();
        // Each pass plays a shot while aiming, or dismisses with -21 the scorecard shown on the
        // loading screen between holes, until the standings (state 30) appear.
        while (emu.sceneState() != 30) {
            if (emu.waitToAim()) {
                emu.playShot();
            } else if (emu.topName().equals("LoadingScreen")) {
                scorecard[0] = true;
                assertEquals(1, (Integer) Emu.get(emu.top(), "state"), "the scorecard is shown while hole 3 loads");
                emu.key(-21);
            }
        }
        assertTrue(scorecard[0]);
        // Hole index 1 stays at zero strokes because hole 2 was not chosen.
        assertTrue(strokes(emu, 0) > 0 && strokes(emu, 2) > 0 && strokes(emu, 1) == 0, "holes 1 and 3 played, 2 not");
        Object round = emu.gameState();
        assertEquals(3, ((int[]) Emu.get(round, "holesPlayed"))[(Byte) Emu.get(round, "currentPlayer")]);
        emu.key(-5);
        emu.waitFor("the main menu", () -> emu.topName().equals("GameController") && emu.menu() == 0, 10000);
    }

    @Test
    void backKeyOnTheLoadingBarLeavesTheRound() {
        Emu emu = new Emu();
        emu.startToMainMenu();
        emu.key(-5);
        emu.waitFor("the hole's loading bar", () -> emu.topName().equals("LoadingScreen"), 5000);
        // The back key is sent while the loading bar is still up, before any shot.
        emu.key(10000);
        emu.waitFor("the menu", () -> emu.topName().equals("GameController") && emu.menu() == 0, 10000);
        assertEquals(0, emu.sceneState(), "no round in play");
    }

    @Test
    void onTheGreenTheGridLiesAlongTheNewAimAndATapBesideTheCupComesToRest() {
        Emu emu = new Emu();
        emu.startToMainMenu();
        emu.key(-5);
        // Keeps shooting until the lie type is 3; if waitToAim returns false first, the loop ends
        // and the state assertion below fails.
        while (emu.waitToAim() && (Integer) Emu.get(emu.scene(), "lieType") != 3) {
            emu.playShot();
        }
        assertEquals(4, emu.sceneState(), "the ball lies on the green");
        Object scene = emu.scene();
        Object hole = Emu.get(emu.mobile, "holeRenderer");
        Object grid = Emu.get(hole, "puttingGrid");
        // Points are captured before rebuildGrid and compared after it; the rebuild takes the hole
        // position, the renderer and the aim angle, so equal arrays mean the grid shown was
        // already laid along the current aim.
        int[] shown = gridPoints(grid);
        Emu.call(grid, "rebuildGrid", Emu.get(scene, "holePos"), hole, Emu.get(Emu.get(scene, "swing"), "aimAngle"));
        assertArrayEquals(gridPoints(grid), shown, "the putting grid is laid along the aim at the hole");

        // the ball three units short of the cup, and the lightest tap
        Object cup = Emu.get(scene, "holePos");
        int x = (Integer) Emu.get(cup, "x") - 3;
        int y = (Integer) Emu.get(cup, "y");
        int z = (Integer) Emu.get(cup, "z");
        Object tracker = Emu.get(scene, "ballTracker");
        // All three copies of the ball position move: the ball, the tracker's rest point and its
        // working position, which is kept in 1/16 units, so x << 4 multiplies by 16 (x 97 becomes
        // 1552).
        place(Emu.get(scene, "ball"), x, y, z);
        place(Emu.get(tracker, "restPos"), x, y, z);
        place(Emu.get(tracker, "position"), x << 4, y << 4, z << 4);     // the same, in 1/16 units
        // Only press's own 60 ms pass before the release, less than the 90 ms minimum that
        // playShot holds.
        emu.press(-5);
        emu.release(-5);
        emu.waitFor("the tap", () -> emu.sceneState() != 4, 5000);
        // Returns once the ball is at rest again or the hole ends; only a timeout fails here.
        emu.waitToAim();
    }

    private static void place(Object vector, int x, int y, int z) {
        Emu.set(vector, "x", x);
        Emu.set(vector, "y", y);
        Emu.set(vector, "z", z);
    }

    /**
     * Flattens the grid to x,y pairs, point i at 2i and 2i+1, so two snapshots compare with
     * assertArrayEquals.
     */
    private static int[] gridPoints(Object grid) {
        Object[] points = (Object[]) Emu.get(grid, "points");
        int[] xy = new int[points.length * 2];
        for (int i = 0; i < points.length; i++) {
            xy[2 * i] = (Integer) Emu.get(points[i], "x");
            xy[2 * i + 1] = (Integer) Emu.get(points[i], "y");
        }
        return xy;
    }
}
