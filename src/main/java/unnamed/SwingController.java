/*
 * Turns button input into a swing: it keeps the club list and aim direction, converts how long the
 * button is held into a 0–100 power value, and drives the golfer animation whose frame events
 * launch the ball. Pressing or releasing sets state 3 or 4, update then moves power with the hold
 * time and picks meter frames, releaseMeter enters state 1 to play the swing, and onFrame calls
 * game.ballTracker when that animation reaches frame 11, or frame 3 in the putt modes. clubOrder
 * lists club slots by reach and clubIndex is a position in it; the selected club's tables and loft
 * feed both the landing prediction and the launch. The golfer sprite set is swapped through
 * ResourceCache whenever the meter mode or golfer changes.
 */
package unnamed;

import FendaRio.EASports.Mobile;

import javax.microedition.lcdui.Graphics;

public final class SwingController implements InputListener
{
    /**
     * Golfer selection the current sprite set was loaded for; loadClubSprite reloads when it
     * differs.
     */
    public int loadedGolfer = 0;
    /**
     * Screen position the golfer sprite is painted at.
     */
    public final Point2 aimPoint;
    /**
     * Set when the hold time hits its 2000 ms cap, cleared once power drops below 80; releaseMeter
     * then replaces a power above 90 with a random value.
     */
    public boolean powerMaxed;
    /**
     * Meter value 0–100, grown and shrunk by updatePower, or taken from game.powerDigits when that
     * is positive.
     */
    public int power;
    /**
     * Club slots sorted by descending selectA reach; clubIndex is a position in this array, not a
     * slot number.
     */
    public short[] clubOrder;
    public int meterPhase;
    public ShotScene game;
    public IglSprite spriteSet;
    public TextTyper sprite;
    /**
     * Swing state: 3 while held, 4 after release, 1 while the swing animation plays, 2 after a
     * command in state 1, and 0 once power has run back to 0.
     */
    public byte state;
    public byte previousState;
    /**
     * Which sprite is loaded: 1 or 2 use the golfer's iron sprite, 3 or 4 the putt sprite; onFrame
     * also branches on it.
     */
    public byte meterMode;
    /**
     * Extra time to advance the sprite by on the next update, after which it is reset to 0.
     */
    public int waitFrames;
    public boolean buttonHeld;
    /**
     * Fixed-point aim angle; targetPoint is kept as (sin, cos) of it.
     */
    public int aimAngle;
    /**
     * Milliseconds the button has effectively been held, from 0 to 2000.
     */
    public long holdTime;
    public ScaleTable[] clubs;
    public int clubIndex;
    public final Point2 targetPoint;

    public SwingController() {
        super();
        new Vector3();
        this.aimPoint = new Point2();
        this.clubOrder = new short[14];
        this.targetPoint = new Point2();
    }
    
    /**
     * Meter mode 0 matches no sprite kind, so the first loadClubSprite always loads. Aim starts at
     * toFixed2(90) with targetPoint x = sin and y = cos of it. container.mobile must already hold
     * a game state.
     */
    public SwingController(final ShotScene container) {
        super();
        new Vector3();
        this.aimPoint = new Point2();
        this.clubOrder = new short[14];
        this.targetPoint = new Point2();
        this.game = container;
        this.waitFrames = 0;
        this.meterPhase = 3;
        this.clubIndex = 0;
        this.meterMode = 0;
        this.aimAngle = (short)TrigMath.toFixed2(90);
        this.targetPoint.y = TrigMath.cos(this.aimAngle);
        this.targetPoint.x = TrigMath.sin(this.aimAngle);
        this.buttonHeld = false;
        this.loadedGolfer = this.game.mobile.gameState.selectionA;
    }
    
    /**
     * Must run before any club lookup, since the constructors leave clubs null. The tables are
     * made once; clubOrder is reset to slots 0–13 in order (each store uses i before the
     * increment), then initClubTable(1) fills and sorts them.
     */
    public final int initClubs() {
        if (this.clubs == null) {
            this.clubs = new ScaleTable[14];
            for (int club = 0; club < 14; ++club) {
                this.clubs[club] = new ScaleTable();
            }
        }
        short i = 0;
        while (i < 14) {
            this.clubOrder[i] = i++;
        }
        this.initClubTable((byte)1);
        return 100;
    }

    @Override
    public final void onFrame(final short n) {
        // A positive powerDigits from the scene overrides the meter value for this frame and its
        // launch.
        if (this.game.powerDigits > 0) {
            this.power = this.game.powerDigits;
        }
        final ScaleTable selectedClub = this.selectedClub();
        // Only state 1, the swing animation, reacts to frames; putt modes 3 and 4 act on frame 3,
        // modes 1 and 2 on frame 11.
        switch (this.state) {

            case 1: {
                switch (this.meterMode) {

                    case 3: {
                        if (n == 3) {
                            this.game.ballTracker.startPutt(100, this.game.puttTarget);
                            break;
                        }
                        break;
                    }

                    case 4: {
                        if (n == 3) {
                            this.game.ballTracker.aimAtHole();
                            break;
                        }
                        break;
                    }

                    // Mode 1 launches first, then vibrates on full power in swingMode 1 and
                    // otherwise plays sound 4.
                    case 1: {
                        if (n != 11) {
                            break;
                        }
                        this.game.ballTracker.launch(selectedClub, this.targetPoint, this.selectedClubRange(), this.power);
                        if (this.power >= 100) {
                            if (this.game.mobile.gameState.swingMode == 1) {
                                this.game.sounds.vibrate();
                                break;
                            }
                            this.game.sounds.play((byte)4);
                            break;
                        }
                        else {
                            this.game.sounds.play((byte)4);
                            break;
                        }
                    }

                    case 2: {
                        if (n != 11) {
                            break;
                        }
                        // Mode 2 decides feedback before launching; sound 4 plays only for slots
                        // 3–12, so slots 0–2 and 13 get none.
                        if (this.power >= 100 && this.game.mobile.gameState.swingMode == 1) {
                            this.game.sounds.vibrate();
                        }
                        else {
                            switch (this.selectedClubSlot()) {
                                case 3:
                                case 4:
                                case 5:
                                case 6:
                                case 7:
                                case 8: {
                                    this.game.sounds.play((byte)4);
                                    break;
                                }
                                case 9:
                                case 10:
                                case 11:
                                case 12: {
                                    this.game.sounds.play((byte)4);
                                    break;
                                }
                            }
                        }
                        this.game.ballTracker.launch(selectedClub, this.targetPoint, this.selectedClubRange(), this.power);
                        break;
                    }
                }
                break;
            }
        }
    }
    
    @Override
    public final void onCommand(final String s) {
        switch (this.state) {
            // The command text is ignored; any command during the swing moves to state 2 and
            // clears the hold time.
            case 1: {
                this.setState((byte)2);
                this.holdTime = 0L;
                break;
            }
            case 3: {
                break;
            }
        }
    }
    
    public final void setButtonHeld(final boolean button) {
        // Presses and releases are ignored while the swing plays.
        if (this.state == 1) {
            return;
        }
        this.buttonHeld = button;
        this.setState(button ? ((byte)3) : ((byte)4));
    }
    
    public final void releaseMeter(final boolean b) {
        // Acts only in states other than 0, 1 and 4, and only with power above 0.
        if (this.state == 4 || this.state == 1 || this.state == 0 || this.power <= 0) {
            return;
        }
        if (b) {
            // A maxed meter above 90 becomes 80 plus the random value mod 10, e.g. 84 for a random
            // 1234.
            if (this.powerMaxed && this.power > 90) {
                this.power = TrigMath.nextRandom(this.game.randomSeed) % 10 + 80;
                this.powerMaxed = false;
            }
            // A weak release of 30 or less on surface 1 cancels the swing: the button is released
            // (state 4) and a menu screen is pushed instead.
            if (this.power <= 30 && this.game.ballTracker.surface == 1) {
                this.setButtonHeld(false);
                this.game.mobile.menuScreen.show(6, 329, 19, 0);
                this.game.mobile.canvas.pushScreenWith(this.game.mobile.menuScreen, 2);
                return;
            }
            this.setState((byte)1);
        }
    }
    
    public final void stopSwing() {
        // Jumps straight to state 1 with the mode-4 putt sprite without going through setState, so
        // previousState and waitFrames are untouched; frame 3 of the "tap" animation then triggers
        // aimAtHole in onFrame.
        this.loadClubSprite((byte)4);
        this.state = 1;
        if (this.sprite != null) {
            this.sprite.load("tap");
        }
    }
    
    public final void draw(final Graphics g) {
        if (this.sprite != null) {
            this.sprite.paint(g, this.aimPoint.x, this.aimPoint.y);
        }
    }
    
    public final void update(final Mobile mobile) {
        // While held or released, power follows the hold time; once it drains to 0 the state
        // becomes 0.
        if (this.state == 3 || this.state == 4) {
            this.updatePower(mobile);
            if (this.power == 0) {
                this.setState((byte)0);
            }
        }
        if (this.sprite != null) {
            // waitFrames is applied once, skipping ahead after a release, and then cleared.
            this.sprite.advance(this.waitFrames + GameCanvas.frameTime);
        }
        this.waitFrames = 0;
    }
    
    public final void adjustAim(final int n, final boolean b) {
        // Aim is locked while the meter shows any power.
        if (this.power != 0) {
            return;
        }
        this.aimAngle += n;
        this.targetPoint.y = TrigMath.cos(this.aimAngle);
        this.targetPoint.x = TrigMath.sin(this.aimAngle);
        this.refreshTarget(b);
    }
    
    public final void setAim(final int aimAngle, final boolean b) {
        // Unlike adjustAim, this ignores the current power.
        this.aimAngle = aimAngle;
        this.targetPoint.y = TrigMath.cos(this.aimAngle);
        this.targetPoint.x = TrigMath.sin(this.aimAngle);
        this.refreshTarget(b);
    }
    
    public final void refreshTarget(final boolean skip) {
        // true updates only the direction, without predicting the landing.
        if (skip) {
            return;
        }
        // Prediction uses the same club, direction and loft as the launch in onFrame.
        this.game.ballTracker.predictLanding(this.selectedClub(), this.targetPoint, this.selectedClubRange(), this.game.previewMode);
    }
    
    private int selectedClubRange() {
        return this.clubs[this.selectedClubSlot()].loft;
    }
    
    public final ScaleTable selectedClub() {
        return this.clubs[this.selectedClubSlot()];
    }
    
    /**
     * Maps the position in the sorted order to a slot in clubs.
     */
    public final int selectedClubSlot() {
        return this.clubOrder[this.clubIndex];
    }
    
    public final void moveClubSelection(final int n) {
        if (this.power != 0) {
            return;
        }
        // wraps past the last iron to the first club and back
        this.setClubIndex((n > 0) ? ((this.clubIndex + n >= 13) ? 0 : ((byte)(this.clubIndex + n))) : ((this.clubIndex + n < 0) ? 12 : ((byte)(this.clubIndex + n))));
        // Positions cycle 0–12: from 12 with n = 1 the index wraps to 0, from 0 with n = -1 to 12,
        // and position 13 is never reached this way.
        this.refreshTarget(false);
    }
    
    private void setClubIndex(final int clubIndex) {
        // Changing club restarts the scene animation frame and may swap the sprite set through
        // loadClubSprite.
        this.game.setAnimFrame((byte)0);
        this.clubIndex = clubIndex;
        switch (this.selectedClubSlot()) {
            case 0:
            case 1:
            case 2: {
                this.loadClubSprite((byte)1);
                break;
            }
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12: {
                this.loadClubSprite((byte)2);
                break;
            }
            case 13: {
                // Slot 13 needs surface 3; otherwise the selection falls back to position 12,
                // which runs this switch again for the club there.
                if (this.game.ballTracker.surface != 3) {
                    this.setClubIndex(12);
                    break;
                }
                this.loadClubSprite((byte)3);
                break;
            }
        }
    }
    
    public final int evaluateShot(final int n, final byte b) {
        // b 3 selects position 13 and returns 0; b 5, 6 or 10 limits the search to positions 2
        // down to 0. Positions are walked from lastClub back to 0, the reverse of the reach order,
        // and the first club whose ratio is under 100 is selected and its ratio returned; e.g. a
        // root term of 50 against selectA 40 then 60 gives 125 then 83, so the second is chosen
        // with 83. If none fits, position 0 is chosen and 100 returned.
        int percent = 0;
        int lastClub = 12;
        switch (b) {
            case 3: {
                this.setClubIndex(13);
                return 0;
            }
            case 5:
            case 6:
            case 10: {
                lastClub -= 10;
                break;
            }
        }
        for (int j = lastClub; j >= 0; --j) {
            percent = TrigMath.fromFixed(TrigMath.sqrt256(n)) * 100 / this.clubs[this.clubOrder[j]].selectA(n);
            if (percent < 100) {
                this.setClubIndex(j);
                return percent;
            }
        }
        if (percent >= 100) {
            this.setClubIndex(0);
            percent = 100;
        }
        return percent;
    }
    
    public final int predictShotScore(final int n, final int n2) {
        int n3;
        // Here fromFixed is applied after multiplying the root by 100, unlike evaluateShot. Above
        // 100 with an earlier position available, selection moves one position up and the new
        // ratio is returned; moveClubSelection does nothing while power is nonzero, so the same
        // club's ratio comes back. Otherwise the next position is tried and adopted if its ratio
        // is at most 100, else the current ratio stands.
        if ((n3 = TrigMath.fromFixed(TrigMath.sqrt256(n) * 100) / this.selectedClub().selectA(n2)) > 100 && this.clubIndex > 0) {
            this.moveClubSelection(-1);
            return TrigMath.fromFixed(TrigMath.sqrt256(n) * 100) / this.selectedClub().selectA(n2);
        }
        int n4 = 0;
        if ((n4 = this.clubIndex + 1) > 12) {
            return n3;
        }
        final int n5 = TrigMath.fromFixed(TrigMath.sqrt256(n) * 100) / this.clubs[this.clubOrder[n4]].selectA(n2);
        if (n5 <= 100) {
            this.setClubIndex(n4);
            return n5;
        }
        return n3;
    }
    
    public final void resetAnimation() {
        if (this.sprite != null) {
            this.sprite.load("0");
        }
    }
    
    private void loadClubSprite(final byte b) {
        final Mobile m = Mobile.getInstance();
        // Nothing reloads when the mode and golfer are unchanged.
        if (this.meterMode == b && this.loadedGolfer == m.gameState.selectionA) {
            return;
        }
        // The old animation and set are dropped and the set handed back to ResourceCache before
        // the new one loads.
        if (this.spriteSet != null) {
            if (this.sprite != null) {
                this.sprite = null;
            }
            ResourceCache.release(this.spriteSet);
            this.spriteSet = null;
        }
        this.meterMode = b;
        final String spriteName = getSpriteName(m.gameState.selectionA, b);
        this.loadedGolfer = m.gameState.selectionA;
        // The path is built in the static GameState.pathA after setGolferPath, then the sprite
        // name is appended; getSpriteName returns null for golfers outside 0–5 or modes outside
        // 1–4.
        GameState.setGolferPath(m.gameState.selectionA, (byte)0);
        GameState.pathA.append('/').append(spriteName);
        if (this.spriteSet == null) {
            this.spriteSet = (IglSprite)ResourceCache.load(ResourceCache.KIND_SCENE, GameState.pathA.toString());
        }
        if (this.sprite == null) {
            this.sprite = this.spriteSet.loadAnimation("0");
            if (this.sprite != null) {
                // This controller hears the new animation's frames and commands, which drive
                // onFrame and onCommand.
                this.sprite.addListener(this);
                this.sprite.reset();
            }
        }
    }
    
    public final void setAimPoint(final Point2 aimPoint) {
        // Ignored until a sprite set is loaded.
        if (this.spriteSet == null) {
            return;
        }
        this.aimPoint.x = aimPoint.x;
        this.aimPoint.y = aimPoint.y;
    }
    
    private void setState(final byte b) {
        // Without a sprite the state stays unchanged.
        if (this.sprite == null) {
            return;
        }
        this.previousState = this.state;
        // States 3 and 4 keep the current animation, whose frame updatePower picks.
        switch (b) {
            case 0: {
                this.sprite.load("0");
                break;
            }
            case 1: {
                this.sprite.load("fore");
                break;
            }
            case 2: {
                this.sprite.load("fore_hold");
                break;
            }
            default: {
                break;
            }
        }
        this.state = b;
        final int waitFrames = this.sprite.getDuration();
        switch (this.previousState) {
            case 3: {
                if (this.state == 1) {
                    // waitFrames = duration - holdTime * duration / 2000 - 100, with the product
                    // taken as a long, so a shorter hold skips further into the swing; e.g.
                    // duration 1000 with holdTime 1500 gives 1000 - 750 - 100 = 150.
                    this.waitFrames = (int)(this.holdTime * waitFrames);
                    this.waitFrames /= 2000;
                    this.waitFrames = waitFrames - this.waitFrames - 100;
                    break;
                }
                break;
            }
            case 4: {
                if (this.state == 1) {
                    this.waitFrames = (int)(this.holdTime * waitFrames);
                    this.waitFrames /= 2000;
                    this.waitFrames = waitFrames - this.waitFrames - 100;
                    break;
                }
                break;
            }
        }
        // A full 2000 ms hold gives -100, clamped here to 0.
        if (this.waitFrames < 0) {
            this.waitFrames = 0;
        }
    }
    
    private void updatePower(final Mobile mobile) {
        // Full-scale hold time in ms: 500 in mode 3, otherwise 1700, 1790 or 1850 for
        // gameState.currentIndex 0, 1 or 2, and 500 for any other index.
        int n2 = 500;
        if (this.meterMode == 3) {
            n2 = 500;
        }
        else if (mobile.gameState.currentIndex == 0) {
            n2 = 1700;
        }
        else if (mobile.gameState.currentIndex == 1) {
            n2 = 1790;
        }
        else if (mobile.gameState.currentIndex == 2) {
            n2 = 1850;
        }
        if (this.buttonHeld) {
            // Holding adds the frame time up to the 2000 ms cap, which flags powerMaxed; releasing
            // drains it back toward 0.
            this.holdTime += GameCanvas.frameTime;
            if (this.holdTime > 2000L) {
                this.holdTime = 2000L;
                this.powerMaxed = true;
            }
        }
        else {
            this.holdTime -= GameCanvas.frameTime;
            if (this.holdTime < 0L) {
                this.holdTime = 0L;
            }
        }
        // holdTime is scaled against n2 in 8-bit fixed point through scaleRatio, multiplied by
        // 100, shifted back down and capped at 100.
        this.power = (int)(this.holdTime << 8);
        this.power = ShotScene.scaleRatio(this.power, n2 << 8, 8) * 100;
        this.power >>= 8;
        if (this.power > 100) {
            this.power = 100;
        }
        if (this.power < 80) {
            this.powerMaxed = false;
        }
        switch (this.meterMode) {
            case 1:
            case 2: {
                if (this.sprite == null) {
                    break;
                }
                // Shows the frame named by the highest threshold not above power; e.g. power 50
                // shows "44", 99 shows "86", and only 100 shows "100".
                if (this.power < 15) {
                    this.sprite.load("0");
                    break;
                }
                if (this.power < 30) {
                    this.sprite.load("15");
                    break;
                }
                if (this.power < 44) {
                    this.sprite.load("30");
                    break;
                }
                if (this.power < 58) {
                    this.sprite.load("44");
                    break;
                }
                if (this.power < 72) {
                    this.sprite.load("58");
                    break;
                }
                if (this.power < 86) {
                    this.sprite.load("72");
                    break;
                }
                if (this.power < 100) {
                    this.sprite.load("86");
                    break;
                }
                this.sprite.load("100");
                break;
            }
            case 3: {
                if (this.sprite == null) {
                    break;
                }
                // Mode 3 shows just two frames, switching at 50; mode 4 leaves the frame alone.
                if (this.power < 50) {
                    this.sprite.load("0");
                    break;
                }
                this.sprite.load("100");
                break;
            }
            default:
                break;
        }
    }
    
    public final void resetShot() {
        this.setState((byte)0);
        if (this.sprite != null) {
            this.sprite.load("0");
        }
    }
    
    /**
     * Maps golfers 0–5 to an iron sprite for modes 1 and 2 and a putt sprite for modes 3 and 4.
     */
    private static String getSpriteName(final int n, final int n2) {
        String s = null;
        switch (n) {
            case 0: {
                switch (n2) {
                    case 2:
                    case 1: {
                        s = "tw_iron.spr";
                        break;
                    }
                    case 4:
                    case 3: {
                        s = "tw_putt.spr";
                        break;
                    }
                }
                break;
            }
            case 1: {
                switch (n2) {
                    case 2:
                    case 1: {
                        s = "vs_iron.spr";
                        break;
                    }
                    case 4:
                    case 3: {
                        s = "vs_putt.spr";
                        break;
                    }
                }
                break;
            }
            case 2: {
                switch (n2) {
                    case 2:
                    case 1: {
                        s = "jd_iron.spr";
                        break;
                    }
                    case 4:
                    case 3: {
                        s = "jd_putt.spr";
                        break;
                    }
                }
                break;
            }
            case 3: {
                switch (n2) {
                    case 2:
                    case 1: {
                        s = "rg_iron.spr";
                        break;
                    }
                    case 4:
                    case 3: {
                        s = "rg_putt.spr";
                        break;
                    }
                }
                break;
            }
            case 4: {
                switch (n2) {
                    case 2:
                    case 1: {
                        s = "jl_iron.spr";
                        break;
                    }
                    case 4:
                    case 3: {
                        s = "jl_putt.spr";
                        break;
                    }
                }
                break;
            }
            case 5: {
                switch (n2) {
                    case 2:
                    case 1: {
                        s = "cm_iron.spr";
                        break;
                    }
                    case 4:
                    case 3: {
                        s = "cm_putt.spr";
                        break;
                    }
                }
                break;
            }
        }
        return s;
    }
    
    public final void setTargetPoint(final Point2 targetPoint) {
        this.targetPoint.copyFrom(targetPoint);
        // atan2 of (x, y) inverts the (sin, cos) convention, so aimAngle stays consistent with
        // targetPoint.
        this.aimAngle = TrigMath.atan2(this.targetPoint.x, this.targetPoint.y);
        this.refreshTarget(false);
    }
    
    public final void initClubTable(final byte b) {
        // Cases 1, 2 and any unlisted b, including 3, set identical values for clubs 0–9; case 4
        // changes only clubs 0–2; cases 5, 6 and 10 use much smaller values for all of 0–9.
        switch (b) {
            default: {
                this.clubs[0].highB = 1534;
                this.clubs[0].lowB = 1090;
                this.clubs[0].highA = 4024;
                this.clubs[0].lowA = 2926;
                this.clubs[1].highB = 1514;
                this.clubs[1].lowB = 1066;
                this.clubs[1].highA = 3657;
                this.clubs[1].lowA = 2633;
                this.clubs[2].highB = 1066;
                this.clubs[2].lowB = 876;
                this.clubs[2].highA = 3072;
                this.clubs[2].lowA = 2341;
                this.clubs[3].highB = 1294;
                this.clubs[3].lowB = 958;
                this.clubs[3].highA = 2926;
                this.clubs[3].lowA = 2195;
                this.clubs[4].highB = 1164;
                this.clubs[4].lowB = 826;
                this.clubs[4].highA = 2780;
                this.clubs[4].lowA = 2048;
                this.clubs[5].highB = 1294;
                this.clubs[5].lowB = 916;
                this.clubs[5].highA = 2633;
                this.clubs[5].lowA = 1902;
                this.clubs[6].highB = 1608;
                this.clubs[6].lowB = 708;
                this.clubs[6].highA = 2487;
                this.clubs[6].lowA = 1756;
                this.clubs[7].highB = 1030;
                this.clubs[7].lowB = 580;
                this.clubs[7].highA = 2341;
                this.clubs[7].lowA = 1463;
                this.clubs[8].highB = 988;
                this.clubs[8].lowB = 516;
                this.clubs[8].highA = 2195;
                this.clubs[8].lowA = 1317;
                this.clubs[9].highB = 926;
                this.clubs[9].lowB = 350;
                this.clubs[9].highA = 2048;
                this.clubs[9].lowA = 1024;
                break;
            }
            case 1: {
                this.clubs[0].highB = 1534;
                this.clubs[0].lowB = 1090;
                this.clubs[0].highA = 4024;
                this.clubs[0].lowA = 2926;
                this.clubs[1].highB = 1514;
                this.clubs[1].lowB = 1066;
                this.clubs[1].highA = 3657;
                this.clubs[1].lowA = 2633;
                this.clubs[2].highB = 1066;
                this.clubs[2].lowB = 876;
                this.clubs[2].highA = 3072;
                this.clubs[2].lowA = 2341;
                this.clubs[3].highB = 1294;
                this.clubs[3].lowB = 958;
                this.clubs[3].highA = 2926;
                this.clubs[3].lowA = 2195;
                this.clubs[4].highB = 1164;
                this.clubs[4].lowB = 826;
                this.clubs[4].highA = 2780;
                this.clubs[4].lowA = 2048;
                this.clubs[5].highB = 1294;
                this.clubs[5].lowB = 916;
                this.clubs[5].highA = 2633;
                this.clubs[5].lowA = 1902;
                this.clubs[6].highB = 1608;
                this.clubs[6].lowB = 708;
                this.clubs[6].highA = 2487;
                this.clubs[6].lowA = 1756;
                this.clubs[7].highB = 1030;
                this.clubs[7].lowB = 580;
                this.clubs[7].highA = 2341;
                this.clubs[7].lowA = 1463;
                this.clubs[8].highB = 988;
                this.clubs[8].lowB = 516;
                this.clubs[8].highA = 2195;
                this.clubs[8].lowA = 1317;
                this.clubs[9].highB = 926;
                this.clubs[9].lowB = 350;
                this.clubs[9].highA = 2048;
                this.clubs[9].lowA = 1024;
                break;
            }
            case 2: {
                this.clubs[0].highB = 1534;
                this.clubs[0].lowB = 1090;
                this.clubs[0].highA = 4024;
                this.clubs[0].lowA = 2926;
                this.clubs[1].highB = 1514;
                this.clubs[1].lowB = 1066;
                this.clubs[1].highA = 3657;
                this.clubs[1].lowA = 2633;
                this.clubs[2].highB = 1066;
                this.clubs[2].lowB = 876;
                this.clubs[2].highA = 3072;
                this.clubs[2].lowA = 2341;
                this.clubs[3].highB = 1294;
                this.clubs[3].lowB = 958;
                this.clubs[3].highA = 2926;
                this.clubs[3].lowA = 2195;
                this.clubs[4].highB = 1164;
                this.clubs[4].lowB = 826;
                this.clubs[4].highA = 2780;
                this.clubs[4].lowA = 2048;
                this.clubs[5].highB = 1294;
                this.clubs[5].lowB = 916;
                this.clubs[5].highA = 2633;
                this.clubs[5].lowA = 1902;
                this.clubs[6].highB = 1608;
                this.clubs[6].lowB = 708;
                this.clubs[6].highA = 2487;
                this.clubs[6].lowA = 1756;
                this.clubs[7].highB = 1030;
                this.clubs[7].lowB = 580;
                this.clubs[7].highA = 2341;
                this.clubs[7].lowA = 1463;
                this.clubs[8].highB = 988;
                this.clubs[8].lowB = 516;
                this.clubs[8].highA = 2195;
                this.clubs[8].lowA = 1317;
                this.clubs[9].highB = 926;
                this.clubs[9].lowB = 350;
                this.clubs[9].highA = 2048;
                this.clubs[9].lowA = 1024;
                break;
            }
            case 4: {
                this.clubs[0].highB = 1073;
                this.clubs[0].lowB = 763;
                this.clubs[0].highA = 2816;
                this.clubs[0].lowA = 2048;
                this.clubs[1].highB = 1211;
                this.clubs[1].lowB = 852;
                this.clubs[1].highA = 2925;
                this.clubs[1].lowA = 2106;
                this.clubs[2].highB = 959;
                this.clubs[2].lowB = 788;
                this.clubs[2].highA = 2764;
                this.clubs[2].lowA = 2106;
                this.clubs[3].highB = 1294;
                this.clubs[3].lowB = 958;
                this.clubs[3].highA = 2926;
                this.clubs[3].lowA = 2195;
                this.clubs[4].highB = 1164;
                this.clubs[4].lowB = 826;
                this.clubs[4].highA = 2780;
                this.clubs[4].lowA = 2048;
                this.clubs[5].highB = 1294;
                this.clubs[5].lowB = 916;
                this.clubs[5].highA = 2633;
                this.clubs[5].lowA = 1902;
                this.clubs[6].highB = 1608;
                this.clubs[6].lowB = 708;
                this.clubs[6].highA = 2487;
                this.clubs[6].lowA = 1756;
                this.clubs[7].highB = 1030;
                this.clubs[7].lowB = 580;
                this.clubs[7].highA = 2341;
                this.clubs[7].lowA = 1463;
                this.clubs[8].highB = 988;
                this.clubs[8].lowB = 516;
                this.clubs[8].highA = 2195;
                this.clubs[8].lowA = 1317;
                this.clubs[9].highB = 926;
                this.clubs[9].lowB = 350;
                this.clubs[9].highA = 2048;
                this.clubs[9].lowA = 1024;
                break;
            }
            case 5:
            case 6:
            case 10: {
                this.clubs[0].highB = 76;
                this.clubs[0].lowB = 54;
                this.clubs[0].highA = 201;
                this.clubs[0].lowA = 146;
                this.clubs[1].highB = 75;
                this.clubs[1].lowB = 53;
                this.clubs[1].highA = 182;
                this.clubs[1].lowA = 131;
                this.clubs[2].highB = 53;
                this.clubs[2].lowB = 43;
                this.clubs[2].highA = 153;
                this.clubs[2].lowA = 117;
                this.clubs[3].highB = 431;
                this.clubs[3].lowB = 59;
                this.clubs[3].highA = 975;
                this.clubs[3].lowA = 137;
                this.clubs[4].highB = 388;
                this.clubs[4].lowB = 51;
                this.clubs[4].highA = 926;
                this.clubs[4].lowA = 128;
                this.clubs[5].highB = 431;
                this.clubs[5].lowB = 57;
                this.clubs[5].highA = 877;
                this.clubs[5].lowA = 118;
                this.clubs[6].highB = 536;
                this.clubs[6].lowB = 44;
                this.clubs[6].highA = 829;
                this.clubs[6].lowA = 109;
                this.clubs[7].highB = 343;
                this.clubs[7].lowB = 36;
                this.clubs[7].highA = 780;
                this.clubs[7].lowA = 91;
                this.clubs[8].highB = 329;
                this.clubs[8].lowB = 32;
                this.clubs[8].highA = 731;
                this.clubs[8].lowA = 82;
                this.clubs[9].highB = 308;
                this.clubs[9].lowB = 21;
                this.clubs[9].highA = 682;
                this.clubs[9].lowA = 64;
                break;
            }
        }
        // Clubs 10–13, every loft and every name label id are the same for all b: lofts rise by 4
        // from toFixed2(20) at slot 0 to toFixed2(68) at slot 12, slot 13 has loft toFixed2(5) and
        // all-zero values, and label ids run 84 to 97.
        this.clubs[0].loft = TrigMath.toFixed2(20);
        this.clubs[0].nameLabelId = 84;
        this.clubs[1].loft = TrigMath.toFixed2(24);
        this.clubs[1].nameLabelId = 85;
        this.clubs[2].loft = TrigMath.toFixed2(28);
        this.clubs[2].nameLabelId = 86;
        this.clubs[3].loft = TrigMath.toFixed2(32);
        this.clubs[3].nameLabelId = 87;
        this.clubs[4].loft = TrigMath.toFixed2(36);
        this.clubs[4].nameLabelId = 88;
        this.clubs[5].loft = TrigMath.toFixed2(40);
        this.clubs[5].nameLabelId = 89;
        this.clubs[6].loft = TrigMath.toFixed2(44);
        this.clubs[6].nameLabelId = 90;
        this.clubs[7].loft = TrigMath.toFixed2(48);
        this.clubs[7].nameLabelId = 91;
        this.clubs[8].loft = TrigMath.toFixed2(52);
        this.clubs[8].nameLabelId = 92;
        this.clubs[9].loft = TrigMath.toFixed2(56);
        this.clubs[9].nameLabelId = 93;
        this.clubs[10].loft = TrigMath.toFixed2(60);
        this.clubs[10].highB = 850;
        this.clubs[10].lowB = 172;
        this.clubs[10].highA = 1902;
        this.clubs[10].lowA = 732;
        this.clubs[10].nameLabelId = 94;
        this.clubs[11].loft = TrigMath.toFixed2(64);
        this.clubs[11].highB = 1452;
        this.clubs[11].lowB = 318;
        this.clubs[11].highA = 1682;
        this.clubs[11].lowA = 439;
        this.clubs[11].nameLabelId = 95;
        this.clubs[12].loft = TrigMath.toFixed2(68);
        this.clubs[12].highB = 356;
        this.clubs[12].lowB = -224;
        this.clubs[12].highA = 1463;
        this.clubs[12].lowA = 219;
        this.clubs[12].nameLabelId = 96;
        this.clubs[13].loft = TrigMath.toFixed2(5);
        this.clubs[13].highB = 0;
        this.clubs[13].lowB = 0;
        this.clubs[13].highA = 0;
        this.clubs[13].lowA = 0;
        this.clubs[13].nameLabelId = 97;
        // Reach is compared at ball power scaled by the range factor, so game.ballTracker and
        // clubs must exist before this runs.
        final int mulShift8 = ShotScene.mulShift8(this.game.ballTracker.power, this.game.rangeFactor);
        // order clubs by their reach, longest first
        for (int i = 0; i < 14; ++i) {
            for (int j = i + 1; j < 14; ++j) {
                // Each pass moves the largest selectA still unsorted to position i, so positions
                // run from longest to shortest reach; clubIndex is not changed, so it may now
                // point at another club.
                if (this.clubs[this.clubOrder[i]].selectA(mulShift8) < this.clubs[this.clubOrder[j]].selectA(mulShift8)) {
                    final short n = this.clubOrder[i];
                    this.clubOrder[i] = this.clubOrder[j];
                    this.clubOrder[j] = n;
                }
            }
        }
    }
}
