/*
 * Plays a round as a state machine held in state. enter starts, resumes or returns to a round;
 * update turns STATE_LOAD into STATE_LOADING by starting the loading screen with this scene as its
 * Loadable, pollProgress loads the hole in stages, and coming back on top while loading calls
 * beginHole. beginShot sets MODE_PLAY; keys aim and pick clubs, and the controllers ask for each
 * next step through changeMode, which update reads and clears once per tick. Holing passes through
 * STATE_HOLED to the next hole, or records the round and ends in STATE_RESULT.
 */
package unnamed;

import FendaRio.EASports.EventListener;
import FendaRio.EASports.Mobile;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The in-game screen: plays the holes of a round. MenuScreen pushes it with the id of the
 * game (9 resume, 10 stroke play, 11 quick play, 12 tutorial, 14 practice, 13 to 17
 * challenges); each hole is loaded through LoadingScreen; SwingController swings the club
 * and ShotController flies and rolls the ball. The score is kept in GameState.
 */
public final class ShotScene implements EventListener, Loadable {
    /**
     * Value of state while the ball lies still and the player aims; aim keys, the swing meter and
     * the putting view act only in it.
     */
    public static final int MODE_PLAY = 4;
    // ShotController.applyShotType's kinds for keys 1 to 9: side and top spin, none, side and back spin
    private static final byte[] SPIN_KEYS = {5, 4, 6, 1, 16, 2, 9, 8, 10};
    /**
     * STATE_LOAD makes the next update start the loading screen and switch to STATE_LOADING, which
     * waits until this screen is back on top.
     */
    private static final int STATE_LOAD = 1;
    private static final int STATE_LOADING = 2;
    public static final int STATE_FLIGHT = 11;
    public static final int STATE_PUTT = 14;
    public static final int STATE_HOLED = 17;
    public static final int STATE_NEAR_CUP = 24;
    /**
     * Round or challenge over: only the confirm keys act, and paint shows the standings or the
     * challenge details.
     */
    private static final int STATE_RESULT = 30;

    public Mobile mobile;
    public ShotController ballTracker;
    public SwingController swing;
    public ByteWriter sounds;
    /**
     * Seeded from the clock when a round starts; each hole draws its wind direction and speed from
     * it.
     */
    public final IntBox randomSeed = new IntBox();
    /**
     * Ground item under the ball from the last hitTest, handed to drawFrame.
     */
    public ItemStack hitResult;
    public final Vector3 holePos = new Vector3();
    /**
     * Aim cursor in 1/16 units (world position shifted left four bits); aimPutt moves its x and z.
     */
    public final Vector3 cursorPos = new Vector3();
    public final Vector3 spinRate = new Vector3();
    public final Vector3 spinVector = new Vector3();
    public final ClipRect box = new ClipRect();
    /**
     * Step asked for through changeMode; update reads and clears it once per tick, so of several
     * requests in one tick only the last is acted on.
     */
    public int nextState;
    public int state;
    public int height = 100;
    public int gravity = -320;
    /**
     * The aim angle shifted down two bits and taken modulo 360, set by applyCamera.
     */
    public int heading;
    public int aimAngle;
    public int pendingX;
    public int pendingY;
    public int lieType;
    public int powerDigits;
    public int puttTarget;
    public int previewMode = 100;
    public int rangeFactor = 256;

    /**
     * Chosen anew in beginHole; only x and z are set.
     */
    private final Vector3 wind = new Vector3();
    /**
     * Shared result of windDrift and spinDrift: each call overwrites it, so a caller must read one
     * result before asking for the other.
     */
    private final Point2 drift = new Point2();
    private final Point2 screenPoint = new Point2();
    private final Vector3 ball = new Vector3();
    private final Vector3 eye = new Vector3();
    /**
     * Reused hitTest argument: options carries the position in, mode brings the lie back (3 is the
     * green in this code).
     */
    private final SessionState query = new SessionState();
    private final StringBuffer text = new StringBuffer(40);
    /**
     * Stage of pollProgress; update sets it to 0 before each load starts.
     */
    private int loadStage;
    /**
     * Handed to the loading screen: 21 for stroke play, quick play, practice and a resumed round,
     * 18 for a challenge and the later holes of stroke and quick play, 19 for the tutorial.
     */
    private int loadMode;
    /**
     * Cue from queueEvent, acted on by the next update and then cleared.
     */
    private int pendingEvent;
    /**
     * Makes beginHole place the ball at the saved ballX and ballY instead of the tee, once.
     */
    private boolean resumeSaved;
    // what the records need of the hole being played
    private final Vector3 shotStart = new Vector3();
    /**
     * Length of the launch velocity shifted down four bits for a full shot, 0 for a putt; goes to
     * recordShot as the speed.
     */
    private int launchSpeed;
    /**
     * Set when a stroke starts and cleared by the next beginShot, so each shot reaches the records
     * and the challenge scoring once.
     */
    private boolean struck;
    private boolean teeShot;
    private boolean greenReached;
    /**
     * Milliseconds from GameCanvas.frameTime: the hole's playing time, the clock for a challenge's
     * time limit and, after holeOut resets it, for the two-second score banner.
     */
    private int holeTime;
    // a challenge: its kind (ModelPart), the goal at this difficulty and the score so far
    private int challenge = -1;
    private int goal;
    /**
     * For challenge kind 1 a lower score is better (it starts at Integer.MAX_VALUE and keeps the
     * nearest distance); for the other kinds a higher one.
     */
    private int score;
    private int teeIndex;
    /**
     * Set by endChallenge; the next update pushes the menu screen with 3 and clears it.
     */
    private boolean ended;
    private StringBuffer scoreName;

    public ShotScene() {
        mobile = Mobile.getInstance();
        spinRate.z = 16;
        sounds = new ByteWriter(ResourceCache.getSoundManager());
        ballTracker = new ShotController(this);
        swing = new SwingController(this);
    }

    public final boolean handleEvent(MIDlet midlet, int event, int param, Object data) {
        switch (event) {
            case 65531:
                return enter(param);
            case 65532:
                return true;
            case 65533:
                // hidden: GameCanvas stops the ticks until it is shown again; the round is kept
                if (state == MODE_PLAY) {
                    saveRound();
                }
                return true;
            case 65534:
                return true;
            case 65535:
                update();
                mobile.canvas.requestRedraw();
                return true;
            case 65530:
                paint((Graphics) data);
                return true;
            case 257:
                return keyPressed(param);
            case 258:
                // Releasing select or 5 while aiming lets the swing meter go.
                if (state == MODE_PLAY && (param == -5 || param == 53)) {
                    swing.releaseMeter(true);
                }
                return true;
            default:
                return false;
        }
    }

    // Pushed by MenuScreen with the id of the game, or back on top with the id of the screen that left.
    private boolean enter(int id) {
        GameState round = mobile.gameState;
        if (id >= 10 && id <= 17) {
            startRound(round, id);
        } else if (id == 9) {
            // Only a fresh scene (state 0) resumes, and only when the store holds a round
            // (rootFlag 0).
            if (state == 0 && round.rootFlag == 0) {
                // the round saved in the record store: load its hole, the ball where it lay
                resumeSaved = true;
                challenge = -1;
                teeIndex = 0;
                // The saved golfer and course go back into the selections, since loading and
                // scoring read selectionA and selectionB; hole and the ball position stay as read
                // from the store.
                round.selectionA = round.activeSlot;
                round.selectionB = round.pendingSlot;
                loadMode = 21;
                state = STATE_LOAD;
                return true;
            }
            // back from the pause menu
            if (state < MODE_PLAY || state == STATE_RESULT) {
                // No hole is in play (not loaded yet, or the result showing), so the event is
                // declined.
                return false;
            }
            // Camera 0 behind the lying ball while aiming, otherwise camera 1 on the ball in
            // motion.
            applyCamera(state == MODE_PLAY ? 0 : 1, 0, 2, 0);
        } else if (state == STATE_LOADING) {
            // The loading screen has left with any other id: the hole is ready.
            beginHole();
        }
        return true;
    }

    private void startRound(GameState round, int id) {
        // Game id to type: 10 gives 0, 11 gives 1, 12 gives 2, 14 gives 3, and 13, 15, 16 and 17
        // give 4, a challenge.
        round.gameType = (byte) (id == 10 ? 0 : id == 11 ? 1 : id == 12 ? 2 : id == 14 ? 3 : 4);
        // Stroke play uses mode, quick play matchType, practice set 4 (all 18 holes through the
        // default), the tutorial and challenges set 0 (hole 1 only); a challenge replaces this
        // mask below.
        round.holeMask = holeSet(id == 10 ? round.mode : id == 11 ? round.matchType : id == 14 ? 4 : 0, round.flagBits);
        // Clears what a challenge left on the hole index of the previous round, before that index
        // changes.
        mobile.holes.clear(round.hole);
        challenge = -1;
        teeIndex = 0;
        if (round.gameType == 4) {
            // the challenge chosen on menu 11, at the tee and goal of the difficulty
            ModelBank bank = mobile.modelBank;
            // The course's challenge data must be loaded before the chosen challenge's kind, tee
            // and goal are read from it.
            bank.loadModel(round.selectionB);
            challenge = bank.models[round.itemIndex].kind;
            bank.selectDifficulty(round.itemIndex, round.currentIndex);
            teeIndex = bank.selectedTee;
            goal = bank.selectedGoal;
            score = challenge == 1 ? Integer.MAX_VALUE : 0;
            round.holeMask = 1 << bank.models[round.itemIndex].hole;
            mobile.holes.setChallenge(bank, round.itemIndex, bank.models[round.itemIndex].hole);
        }
        // The golfer's index picks the row of strokes and holesPlayed that the round fills.
        round.currentPlayer = round.selectionA;
        round.playerMask = 1 << round.currentPlayer;
        for (int p = 0; p < round.strokes.length; p++) {
            round.holesPlayed[p] = 0;
            for (int h = 0; h < 18; h++) {
                round.strokes[p][h] = 0;
            }
        }
        // First hole of the mask; for 0x3FE00 that is index 9, hole 10.
        round.hole = (byte) nextHole(round.holeMask, -1);
        round.viewMode = (byte) (challenge >= 0 ? 5 : 0);
        round.startRecords();
        randomSeed.value = (int) System.currentTimeMillis();
        loadMode = id == 12 ? 19 : challenge >= 0 ? 18 : 21;
        state = STATE_LOAD;
    }

    // Holes of a round: 1 hole, 3 holes, front 9, back 9, 18 holes, or the custom ones.
    private static int holeSet(int set, int custom) {
        // Bit h stands for hole h + 1: set 1 gives 7 (holes 1 to 3), set 3 gives 0x3FE00 (holes 10
        // to 18); set 4 and any other value fall to the default, all 18.
        switch (set) {
            case 0:
                return 1;
            case 1:
                return 7;
            case 2:
                return 0x1FF;
            case 3:
                return 0x3FE00;
            case 5:
                return custom;
            default:
                return 0x3FFFF;
        }
    }

    /**
     * Index of the first set bit after after, or -1 when none is left; after = -1 starts at index
     * 0. For mask 7 and after 2 it returns -1.
     */
    private static int nextHole(int mask, int after) {
        for (int h = after + 1; h < 18; h++) {
            if ((mask & 1 << h) != 0) {
                return h;
            }
        }
        return -1;
    }

    /**
     * Loads the hole one stage per call and returns the bar's percentage, or -1 on failure; the
     * stages report 1, 1 to 61, 65, 70, 70 to 90 and then 100, so the value never falls.
     */
    public final int pollProgress(long budgetMs) {
        HoleRenderer hole = mobile.holeRenderer;
        switch (loadStage) {
            case 0:
                if (!Mobile.buildHgoName(mobile, (byte) mobile.gameState.getCurrentHole())) {
                    return -1;
                }
                // The course pak's name without the .pak ending (flag 0).
                GameState.setCoursePath(mobile.gameState.selectionB, (byte) 0);
                loadStage = 1;
                return 1;
            case 1: {
                int progress = hole.step(GameState.pathB.toString(), Mobile.fileNameBuffer.toString(), teeIndex);
                if (progress == -1) {
                    return -1;
                }
                if (progress == 100) {
                    loadStage = 2;
                }
                // The step's 0 to 100 becomes 1 to 61: 50 gives 1 + 30 = 31.
                return 1 + progress * 6 / 10;
            }
            case 2:
                if (hole.puttingGrid == null) {
                    // The putting grid is made once and kept by the renderer for later holes.
                    hole.puttingGrid = new TerrainGrid();
                }
                hole.puttingGrid.setDetailLevel(11);
                loadStage = 3;
                return 65;
            case 3:
                swing.initClubs();
                loadStage = 4;
                return 70;
            case 4: {
                int progress = ballTracker.loadProgress();
                if (progress == 100) {
                    loadStage = 5;
                }
                return 70 + progress / 5;
            }
            default:
                // From here on every call reports 100.
                loadStage = 6;
                return 100;
        }
    }

    // Back key on the loading bar: the round is left.
    public final boolean cancelLoading() {
        // State 0 makes update do nothing until the scene is entered again.
        state = 0;
        return false;
    }

    private void beginHole() {
        HoleRenderer hole = mobile.holeRenderer;
        holePos.copyFrom(hole.holePosition);
        // The pin goes into the hole table so getRemaining has a goal when a challenge has no
        // targets.
        mobile.holes.pin.copyFrom(holePos);
        ended = false;
        if (resumeSaved) {
            resumeSaved = false;
            // Only x and z were saved; they go through hitTest before the ball is placed there.
            query.options.x = mobile.gameState.ballX;
            query.options.z = mobile.gameState.ballY;
            hole.hitTest(query);
            ballTracker.reset(query.options);
        } else {
            ballTracker.reset(hole.teePosition);
        }
        ballTracker.resetShot();
        int direction = TrigMath.nextRandom(randomSeed) % TrigMath.toFixed2(360);
        // Speed is the random number modulo 301; recordHole's wind trophies compare the wind's
        // length with 219 and 292.
        int speed = TrigMath.nextRandom(randomSeed) % 301;
        wind.x = TrigMath.sin(direction) * speed >> 8;
        wind.z = TrigMath.cos(direction) * speed >> 8;
        greenReached = false;
        // The hole's time and a challenge's limit count from the tee.
        holeTime = 0;
        beginShot();
    }

    // The ball lies still: aim at the hole with the club that reaches it.
    private void beginShot() {
        ball.copyFrom(ballTracker.restPos);
        query.options.copyFrom(ball);
        // hitTest sets query.mode to the lie under the ball, which becomes the surface, the lie
        // type and the lie sent to the records.
        hitResult = mobile.holeRenderer.hitTest(query);
        ballTracker.surface = query.mode;
        GameState round = mobile.gameState;
        int par = mobile.holes.getPar(round.hole);
        round.ballX = (short) ball.x;
        round.ballY = (short) ball.z;
        if (struck) {
            struck = false;
            // The drive's length is the straight distance from where the tee shot started to where
            // it stopped.
            int driven = teeShot ? TrigMath.sqrt(distanceSquared(shotStart, ball)) : 0;
            // Only stroke play and quick play (types 0 and 1) feed the records.
            if (round.gameType < 2) {
                round.recordShot(launchSpeed, driven, query.mode, par);
            }
            // True means challengeShot already sent the ball back to the tee through a nested
            // beginShot, or ended the challenge, so this call stops.
            if (challenge >= 0 && challengeShot(round, query.mode)) {
                return;
            }
        }
        if (query.mode == 3 && !greenReached) {
            greenReached = true;
            // In regulation means at most par minus two strokes: a par-4 green reached in two.
            // Only the first arrival on the green is checked.
            if (round.getShotNumber() <= par - 2) {
                round.recordGreen();
            }
        }
        shotStart.copyFrom(ball);
        // No strokes yet means the shot about to be aimed is the tee shot.
        teeShot = round.getShotNumber() == 0;
        lieType = query.mode;
        int dx = holePos.x - ball.x;
        int dz = holePos.z - ball.z;
        // Spin goes back to kind 16, none, as on key 5.
        ballTracker.applyShotType(0, (byte) 16);
        spinVector.x = 0;
        spinVector.z = 0;
        swing.resetShot();
        swing.power = 0;
        swing.holdTime = 0;
        // evaluateShot gets the squared distance to the hole and the lie, then the aim points
        // straight at the hole.
        swing.evaluateShot(dx * dx + dz * dz, (byte) lieType);
        swing.setAim(TrigMath.atan2(dx, dz), false);
        aimAngle = swing.aimAngle;
        // The cursor starts on the hole, in 1/16 units.
        cursorPos.x = holePos.x << 4;
        cursorPos.y = holePos.y << 4;
        cursorPos.z = holePos.z << 4;
        // The flag shows (1) everywhere but on the green (0).
        mobile.holeRenderer.showFlag((byte) (lieType == 3 ? 0 : 1));
        applyCamera(0, 0, 2, 0);
        if (lieType == 3) {
            // On the green the putting grid is rebuilt around the hole, turned to the aim.
            mobile.holeRenderer.puttingGrid.rebuildGrid(holePos, mobile.holeRenderer, aimAngle);
        }
        state = MODE_PLAY;
        // Drops any step requested during the last shot.
        nextState = 0;
    }

    private boolean keyPressed(int key) {
        // With the result showing, the confirm keys (code 10000 among them) pop back to the menus
        // with event 1; other keys are swallowed.
        if (state == STATE_RESULT) {
            if (key == -21 || key == -5 || key == 53 || key == 10000) {
                state = 0;
                mobile.canvas.popWithEvent(1, GameCanvas.NO_ARG);
            }
            return true;
        }
        // Code 10000 while aiming keeps the round for Resume, resets the menus to their root and
        // leaves.
        if (key == 10000 && state == MODE_PLAY) {
            saveRound();
            mobile.gameController.screen.resetToRoot(mobile);
            mobile.canvas.popScreen();
            return true;
        }
        if (state == STATE_FLIGHT && key >= 49 && key <= 57) {
            // spin while the ball flies: the keypad's direction from 5
            ballTracker.applyShotType(swing.aimAngle, SPIN_KEYS[key - 49]);
            spinVector.x = ballTracker.spinOffset.x;
            spinVector.z = ballTracker.spinOffset.y;
            return true;
        }
        // Once the meter is moving or power is building, aim and club keys do nothing; select and
        // 5 are still reported as handled.
        if (state != MODE_PLAY || swing.power != 0 || swing.state == 1) {
            return key == -5 || key == 53;
        }
        switch (key) {
            case -3:
                // Each press turns the aim by toFixed2(2), in TrigMath's angle units.
                swing.adjustAim(-TrigMath.toFixed2(2), false);
                break;
            case -4:
                swing.adjustAim(TrigMath.toFixed2(2), false);
                break;
            case -1:
                swing.moveClubSelection(-1);
                break;
            case -2:
                swing.moveClubSelection(1);
                break;
            case -5:
            case 53:
                // aimPutt runs first so the cursor matches the aim when the swing starts.
                aimPutt();
                swing.setButtonHeld(true);
                break;
            default:
                return false;
        }
        // After any handled key the putt cursor and the camera follow the new aim.
        aimAngle = swing.aimAngle;
        aimPutt();
        applyCamera(0, 0, 2, 0);
        return true;
    }

    // The putt rolls toward the cursor, one and a quarter times its distance at full power.
    private void aimPutt() {
        int dx = holePos.x - ball.x;
        int dz = holePos.z - ball.z;
        // Example: 80 units to the hole gives reach 100; at power 50 the roll is 50 and puttTarget
        // 2500.
        int reach = TrigMath.sqrt(dx * dx + dz * dz) * 5 / 4;
        // The cursor lies reach along targetPoint from the ball, in the 1/16 units of cursorPos.
        cursorPos.x = (ball.x << 4) + (swing.targetPoint.x * reach >> 4);
        cursorPos.z = (ball.z << 4) + (swing.targetPoint.y * reach >> 4);
        // Power 0 counts as 1, giving a roll of reach / 100.
        int roll = reach * Math.max(swing.power, 1) / 100;
        puttTarget = roll * roll;
    }

    private void update() {
        if (state == STATE_LOAD) {
            state = STATE_LOADING;
            // The stage counter restarts before the loading screen starts polling it.
            loadStage = 0;
            mobile.loadingScreen.start(this, loadMode);
            return;
        }
        if (ended) {
            ended = false;
            // A finished challenge pushes the menu screen with 3 on the tick after endChallenge.
            mobile.canvas.pushScreenWith(mobile.menuScreen, 3);
            return;
        }
        // Nothing moves before a hole is loaded or once the result shows.
        if (state == 0 || state == STATE_LOADING || state == STATE_RESULT) {
            return;
        }
        // Cue 44 plays sound 6 and cue 2 vibrates; either way the cue is used once.
        if (pendingEvent == 44) {
            sounds.play((byte) 6);
        } else if (pendingEvent == 2) {
            sounds.vibrate();
        }
        pendingEvent = 0;
        // In meter mode 3 the putt cursor follows the growing power each tick.
        if (state == MODE_PLAY && swing.meterMode == 3) {
            aimPutt();
        }
        holeTime += GameCanvas.frameTime;
        if (state == STATE_HOLED) {
            // the score's name shows for two seconds, then the next hole
            if (holeTime > 2000) {
                nextHoleOrResult(mobile.gameState);
            }
            return;
        }
        swing.update(mobile);
        // The ball moves only after the stroke, with the camera following it.
        if (state != MODE_PLAY) {
            ballTracker.update(mobile);
            applyCamera(1, 0, 2, 0);
        }
        ballTracker.pickBallSize((byte) (lieType == 3 ? 1 : 0), mobile.holeRenderer.transform.origin, ballTracker.position);
        // The request is taken and cleared before it is handled, so a handler may set a new one
        // for the next tick.
        int next = nextState;
        nextState = 0;
        GameState round = mobile.gameState;
        switch (next) {
            case STATE_FLIGHT:
            case STATE_PUTT:
                // A struck shot or putt counts a stroke; the speed for the records is measured
                // only for a full shot.
                round.strokes[round.currentPlayer][round.hole]++;
                Vector3 v = ballTracker.launchVel;
                launchSpeed = next == STATE_FLIGHT ? TrigMath.sqrt(v.x * v.x + v.y * v.y + v.z * v.z) >> 4 : 0;
                struck = true;
                state = next;
                return;
            case 20:
            case 21:
                // These steps also count a stroke, but the next shot starts with no records or
                // challenge scoring for this one.
                round.strokes[round.currentPlayer][round.hole]++;
                struck = false;
                beginShot();
                return;
            case 23:
                state = STATE_NEAR_CUP;
                return;
            case STATE_HOLED:
                holeOut();
                return;
            case MODE_PLAY:
                beginShot();
                return;
        }
        // With no request, a settled ball ends the hole and a tracker back at state 0 starts the
        // next shot.
        if (state != MODE_PLAY && ballTracker.isSettled()) {
            holeOut();
        } else if (state != MODE_PLAY && ballTracker.state == 0) {
            beginShot();
        }
    }

    private void holeOut() {
        GameState round = mobile.gameState;
        // holesPlayed holds the 1-based number of the last hole finished.
        round.holesPlayed[round.currentPlayer] = round.hole + 1;
        if (challenge >= 0) {
            // holed during a challenge: nearest possible to the pin, or the last target's turn is over
            score = challenge == 1 ? 0 : score;
            endChallenge(round);
            return;
        }
        int toPar = round.getShotNumber() - mobile.holes.getPar(round.hole);
        // Name index: 8 for a hole in one, 9 below -3, 1 to 3 for one to three under, 0 for par, 4
        // to 6 for one to three over, 7 beyond; 6 strokes on a par 4 gives 5.
        scoreName = mobile.getScoreName(round.getShotNumber() == 1 ? 8 : toPar < -3 ? 9 : toPar < 0 ? -toPar : toPar == 0 ? 0 : toPar <= 3 ? toPar + 3 : 7);
        if (round.gameType < 2) {
            // The last lie, the length from the last shot's start to the hole, the wind's speed
            // and the whole seconds go to the records.
            round.recordHole(round.getShotNumber(), mobile.holes.getPar(round.hole), lieType,
                    TrigMath.sqrt(distanceSquared(shotStart, holePos)), TrigMath.sqrt(wind.x * wind.x + wind.z * wind.z), holeTime / 1000);
        }
        // holeTime restarts to time the score banner.
        state = STATE_HOLED;
        holeTime = 0;
    }

    // After a holed hole: the next one, or the standings; practice and the tutorial go back to the menu.
    private void nextHoleOrResult(GameState round) {
        // The tutorial and practice (challenges end in holeOut) load the next hole with the same
        // loading mode, and after the last one clear the saved round and pop.
        if (round.gameType >= 2) {
            int next = nextHole(round.holeMask, round.hole);
            round.hole = (byte) next;
            state = next >= 0 ? STATE_LOAD : 0;
            if (next < 0) {
                round.rootFlag = 1;
                mobile.canvas.popWithEvent(1, GameCanvas.NO_ARG);
            }
            return;
        }
        int next = nextHole(round.holeMask, round.hole);
        if (next >= 0) {
            round.hole = (byte) next;
            loadMode = 18;
            state = STATE_LOAD;
            return;
        }
        int holes = 0;
        int score = 0;
        int par = 0;
        // Score and par are summed over the mask's holes: holes 1 to 9 make par 36, so 40 strokes
        // give +4.
        for (int h = 0; h < 18; h++) {
            if ((round.holeMask & 1 << h) != 0) {
                holes++;
                score += round.strokes[round.currentPlayer][h];
                par += mobile.holes.getPar(h);
            }
        }
        round.recordRound(holes, score - par, score);
        mobile.selectionPanel.open(mobile);
        state = STATE_RESULT;
        // The finished round can't be resumed, and the records are saved with it.
        round.rootFlag = 1;
        round.applyChanges();
    }

    // Scores a challenge's shot; true when the ball was sent back to the tee or the challenge ended.
    private boolean challengeShot(GameState round, int lie) {
        HoleTable table = mobile.holes;
        int shots = round.getShotNumber();
        if (challenge == 0 || challenge == 4) {
            // Target kinds (0 and 4) score one for each target reached in order: the ball must
            // stop within the next target's radius.
            if (table.target < table.targetX.length && table.getRemaining(round.hole, ball.x, ball.z) <= table.targetRadius[table.target]) {
                score++;
                table.target++;
            }
        } else {
            // Kind 1 keeps the nearest distance to the hole, the others the longest distance from
            // the tee; each shot counts an attempt.
            int distance = challenge == 1 ? TrigMath.sqrt(distanceSquared(ball, holePos)) : TrigMath.sqrt(distanceSquared(ball, mobile.holeRenderer.teePosition));
            score = challenge == 1 ? Math.min(score, distance) : Math.max(score, distance);
            table.attempt++;
        }
        // It ends when the allowed shots are used, when every target is reached, or for kind 4
        // when holeTime passes the time limit, given in seconds.
        if (shots >= table.info[round.hole].totalShots || table.target == table.targetX.length && table.targetX.length > 0
                || challenge == 4 && holeTime > mobile.modelBank.models[round.itemIndex].timeLimit * 1000) {
            endChallenge(round);
            return true;
        }
        if (challenge == 1 || challenge == 2) {
            // each attempt is played from the tee
            ballTracker.reset(mobile.holeRenderer.teePosition);
            ballTracker.resetShot();
            beginShot();
            return true;
        }
        // Other kinds play on from where the ball lies.
        return false;
    }

    // The challenge is over: a medal of the difficulty if the goal was reached.
    private void endChallenge(GameState round) {
        // Kind 1 wins at or below the goal, the others at or above it; a win records the medal
        // before the menu screen is set up.
        boolean won = challenge == 1 ? score <= goal : score >= goal;
        if (won) {
            round.winChallenge(round.itemIndex, round.selectionB, round.currentIndex);
            mobile.menuScreen.setup(5 | 8 << round.currentIndex, 208, 19, 6, 0, null);
        } else {
            mobile.menuScreen.show(5, 209, 19, 0);
        }
        // Saved at once, with nothing kept for Resume.
        round.rootFlag = 1;
        round.applyChanges();
        state = STATE_RESULT;
        ended = true;
    }

    // Keeps the round where the ball lies, so that the main menu's Resume continues it.
    private void saveRound() {
        GameState round = mobile.gameState;
        if (round.gameType >= 2) {
            return;                     // a tutorial, practice or challenge is not kept
        }
        // rootFlag 0 marks a saved round; the golfer and course go into the slots that enter
        // restores.
        round.rootFlag = 0;
        round.activeSlot = round.selectionA;
        round.pendingSlot = round.selectionB;
        round.ballX = (short) ball.x;
        round.ballY = (short) ball.z;
        round.applyChanges();
    }

    private void paint(Graphics g) {
        HoleRenderer hole = mobile.holeRenderer;
        if (state == STATE_RESULT) {
            g.setColor(0);
            g.fillRect(0, 0, mobile.screenWidth, mobile.screenHeight);
            mobile.background.paint(g);
            if (challenge >= 0) {
                // the details, once the result dialog (which lays out the shared font) is closed
                if (mobile.canvas.getTopScreen() == this) {
                    mobile.selectionPanel.paint(mobile, g, false);
                    mobile.paintHud(g, mobile.labelTable.getLabel(19), null);
                }
                return;
            }
            mobile.selectionPanel.paint(mobile, g, false);
            // the leader, or the tied leaders
            int leaders = mobile.selectionPanel.getMatchingMask(mobile);
            text.setLength(0);
            // Leaders are listed from rank 1 while each rank's golfer is in the leader mask, at
            // most 7: with golfers 2 and 5 leading at ranks 1 and 2 both are listed, and rank 3
            // stops the loop.
            for (int rank = 1; (leaders & 1 << mobile.selectionPanel.getStatIndex(mobile, rank)) != 0 && rank <= 7; rank++) {
                text.append(mobile.getGolferSurname(mobile.selectionPanel.getStatIndex(mobile, rank))).append(' ');
                leaders &= ~(1 << mobile.selectionPanel.getStatIndex(mobile, rank));
            }
            mobile.paintHud(g, mobile.labelTable.getLabel(19), text);
            return;
        }
        // The hole is drawn only from MODE_PLAY on and once the renderer is ready (state 100).
        if (state < MODE_PLAY || hole.state != 100) {
            return;
        }
        hole.drawFrame(hitResult);
        if (state == MODE_PLAY && lieType != 3) {
            // The map shows while aiming off the green; on it the putting grid's edges are drawn
            // over the picture instead.
            hole.drawMap();
        }
        hole.renderer.flush();
        hole.renderer.paint(g);
        // Makes the background redraw the hole from its own camera when a menu appears over this
        // screen.
        mobile.background.reset();
        if (state == MODE_PLAY && lieType == 3) {
            hole.puttingGrid.drawShadedEdges(g);
        }
        if (state == MODE_PLAY && lieType != 3) {
            ballTracker.drawTrail(mobile, g);
        }
        ballTracker.updateAimMarker(mobile);
        ballTracker.render(mobile, g);
        if (state == MODE_PLAY && hole.projectPoint(ballTracker.restPos, screenPoint)) {
            // The swing meter is anchored 8 pixels left of the lying ball's projected point, and
            // only when the ball projects.
            screenPoint.x -= 8;
            swing.setAimPoint(screenPoint);
        }
        if (state == MODE_PLAY) {
            swing.draw(g);
        }
        paintHud(g);
        if (state == STATE_HOLED) {
            int y = mobile.screenHeight >> 1;
            g.setColor(0);
            g.fillRect(0, y - mobile.fontHeight, mobile.screenWidth, mobile.fontHeight * 2);
            mobile.font.drawText(g, scoreName, 0, y - (mobile.fontHeight >> 1) - 2, 0, 2);
        }
    }

    private void paintHud(Graphics g) {
        GameState round = mobile.gameState;
        BitmapFont font = mobile.font;
        int width = mobile.screenWidth;
        g.setColor(0);
        // A 22-pixel band at the top holds hole and par, shots, distance to the hole and the wind.
        g.fillRect(0, 0, width, 22);
        text.setLength(0);
        text.append(mobile.labelTable.getLabel(117)).append(' ').append(round.hole + 1).append("  ")
                .append(mobile.labelTable.getLabel(116)).append(' ').append(mobile.holes.getPar(round.hole));
        font.drawText(g, text, 0, -2, 0, 1);
        text.setLength(0);
        // While aiming, the shot about to be played is counted, so the first shot reads 1.
        text.append(mobile.labelTable.getLabel(131)).append(' ').append(round.getShotNumber() + (state == MODE_PLAY ? 1 : 0));
        font.drawText(g, text, 0, -2, 0, 4);
        int dx = holePos.x - ball.x;
        int dz = holePos.z - ball.z;
        text.setLength(0);
        // Readouts follow the units option through formatStat.
        text.append(mobile.formatStat(TrigMath.sqrt(dx * dx + dz * dz), 0, round.unitsOption)).append(Mobile.valueText);
        font.drawText(g, text, 0, 9, 0, 1);
        text.setLength(0);
        text.append(mobile.formatStat(TrigMath.sqrt(wind.x * wind.x + wind.z * wind.z), 1, round.unitsOption)).append(Mobile.valueText);
        font.drawText(g, text, 0, 9, 0, 4);
        // power meter over the bottom bar
        int barY = mobile.screenHeight - mobile.fontHeight - 6;
        g.setColor(0x404040);
        g.fillRect(0, barY, width, 4);
        g.setColor(swing.power >= 100 ? 0xFF2020 : 0xFFE040);
        // The fill scales with power: a 176-pixel screen at power 50 gives 88 pixels; from 100 it
        // turns red.
        g.fillRect(0, barY, width * swing.power / 100, 4);
        mobile.paintHud(g, mobile.labelTable.getLabel(swing.selectedClub().nameLabelId), null);
    }

    // The game keeps a scorecard (or, in a challenge, its details): not in practice or the tutorial.
    public final boolean hasExtras() {
        return mobile.gameState.gameType != 2 && mobile.gameState.gameType != 3;
    }

    // Puts the view behind the ball, looking along the aim: camera 0 while aiming, 1 following the ball.
    public final void applyCamera(int camera, int yaw, int distance, int rise) {
        Camera view = mobile.holeRenderer.transform;
        int direction = swing.aimAngle + yaw;
        heading = (direction >> 2) % 360;
        if (camera == 0) {
            eye.copyFrom(ballTracker.restPos);
        } else {
            // The moving ball is kept in 1/16 units, so it is shifted down to match restPos.
            eye.x = ballTracker.position.x >> 4;
            eye.y = ballTracker.position.y >> 4;
            eye.z = ballTracker.position.z >> 4;
        }
        // Aiming a putt puts the eye farther back and higher: with distance 2, 96 back and 80 up,
        // against 64 back and 24 up plus rise.
        int back = lieType == 3 && state == MODE_PLAY ? 48 * distance : 32 * distance;
        int up = lieType == 3 && state == MODE_PLAY ? 40 * distance : 12 * distance + rise;
        view.setOrigin(TrigMath.toFixed4(eye.x - (TrigMath.sin(direction) * back >> 8)), TrigMath.toFixed4(eye.y + up),
                TrigMath.toFixed4(eye.z - (TrigMath.cos(direction) * back >> 8)));
        // The pitch is toFixed2(25) when aiming a putt, toFixed2(10) otherwise.
        view.setRotation(direction, TrigMath.toFixed2(lieType == 3 && state == MODE_PLAY ? 25 : 10));
    }

    // Cues of the ball: 44 hit the cup or the pin, 2 dropped after water.
    public final void queueEvent(int event, int param) {
        // param is not kept, and a later cue in the same tick replaces an earlier one.
        pendingEvent = event;
    }

    // Restarts the dotted flight preview from the ball (a new club was chosen).
    public final void setAnimFrame(byte frame) {
        ballTracker.trailOffset = frame;
    }

    public final void changeMode(int mode) {
        nextState = mode;
    }

    public final Vector3 currentWind() {
        return wind;
    }

    // Push of the wind on the ball in flight, in fixed units per second squared with 8 fraction bits.
    public final Point2 windDrift(Vector3 velocity, Vector3 wind) {
        // Only the wind counts, not the velocity; its z goes into y.
        drift.x = wind.x << 9;
        drift.y = wind.z << 9;
        return drift;
    }

    // Curve of the ball's spin, in the same units.
    public final Point2 spinDrift(Vector3 spin) {
        // Spin pushes twice as hard per unit as wind (shift 10 against 9).
        drift.x = spin.x << 10;
        drift.y = spin.z << 10;
        return drift;
    }

    // (a << shift) / b
    public static int scaleRatio(int a, int b, int shift) {
        // Example: a = 3, b = 2, shift 8 gives 768 / 2 = 384; b must not be 0.
        return (a << shift) / b;
    }

    public static int mulShift8(int a, int b) {
        // Example: 512 * 384 >> 8 = 768.
        return a * b >> 8;
    }

    // a times a fraction with 8 fraction bits
    public static int mulFixed(int a, short fraction) {
        return a * fraction >> 8;
    }

    public static int distanceSquared(Vector3 a, Vector3 b) {
        // Callers take TrigMath.sqrt of it for the length.
        int dx = a.x - b.x;
        int dy = a.y - b.y;
        int dz = a.z - b.z;
        return dx * dx + dy * dy + dz * dz;
    }

    // Launch speed (fixed units per second) that carries the ball the distance over flat
    // ground at the launch angle under the gravity.
    public static int scale(int distance, int angle, int gravity) {
        // Follows the flat range formula d = v² sin 2a / g solved for v; an angle whose sin 2a is
        // not positive, or no distance, gives 0.
        int sin2a = TrigMath.sin(angle << 1);
        if (sin2a <= 0 || distance <= 0) {
            return 0;
        }
        return TrigMath.sqrt(-gravity * distance / sin2a * 512) << 4;
    }

    // Distances are kept in 1/16 metre; the readouts have 8 fraction bits (TrigMath.toInt).
    public static int convertDistance(int value) {
        // 16 per metre times 1.0936 yards and 256 over 16 is about 17.5, that is 35/2; 32 (2 m)
        // gives 560, about 2.19 yards.
        return value * 35 / 2;          // yards
    }

    public static int convertSpeed(int value) {
        // Metres per second to miles per hour is 2.237; times 256 and over 16 that is about 35.8,
        // taken as 36.
        return value * 36;              // miles per hour
    }

    public static int convertLength(int value) {
        // 3.281 feet a metre times 16 is about 52.5, that is 105/2.
        return value * 105 / 2;         // feet
    }

    public static int convertHeight(int value) {
        return value * 105 / 2;         // feet
    }

    // Metric readout: 1/16 metre to whole metres.
    public static int toDisplayValue(int value) {
        // Example: 40 gives 2 (2.5 m rounded down).
        return value >> 4;
    }
}
