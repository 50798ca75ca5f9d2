/*
 * Simulates one golf ball through a shot: flight with wind and spin drift, bounces, ground roll, a
 * precomputed putting path with a scripted approach to the cup, and the drawing of the ball, its
 * shadow and a dotted flight preview. The byte `state` selects what `update` does each frame, and
 * every branch ends by handing the ball to another state or calling back into `ShotScene` through
 * `nextState`, sounds and camera calls. All methods share one hit-test record (`trace`) and a set
 * of scratch vectors, so a helper's returned vector must be copied before the next helper runs.
 * `loadProgress` must report 100 before `render` or `update` is used, because both read sprites
 * and the trail that it creates. A shot is normally started with `reset`, then `launch`,
 * `startPutt` or `aimAtHole`.
 */
package unnamed;

import FendaRio.EASports.Mobile;

import javax.microedition.lcdui.Graphics;

public final class ShotController implements InputListener {
    /**
     * Height margin that `drawTrail` adds to the cursor height; dots in the later half of the
     * preview that fall below it are skipped.
     */
    public static final int CLEARANCE = TrigMath.toFixed(2);

    /**
     * Number of `trail` entries in use. `clearTrail` sets it back to zero, and `buildTrail`,
     * `buildArc` and `buildCurve` append from this index.
     */
    public int pointCount = 0;
    public boolean done;
    public byte surfaceType;
    /**
     * Shared hit-test record: callers write a whole-unit point into `options`, call `hitTest`,
     * then read back the snapped point, the surface normal and the surface code in `mode`.
     */
    public final SessionState trace = new SessionState();
    public final Vector3 ballPos = new Vector3();
    public final Vector3 nextPos = new Vector3();
    public final Vector3 slopeAccel = new Vector3();
    public int aimIndex = 0;
    public final Vector3 rawNormal = new Vector3();
    public final Vector3 unitNormal = new Vector3();
    public final Vector3 tmpVecB = new Vector3();
    public final Vector3 probePos = new Vector3();
    public final Vector3 trailEnd = new Vector3();
    /**
     * Sixteen samples of the Bezier approach curve, filled by `bezierBlend` and copied into the
     * second half of the trail.
     */
    public int curveX[] = new int[16];
    public int curveZ[] = new int[16];
    /**
     * Up to five Bezier control points for the cup approach. `buildCurve` uses three or five of
     * them and shifts them to be relative to the hole before blending.
     */
    public int ctrlX[] = new int[5];
    public int ctrlZ[] = new int[5];
    /**
     * Binomial coefficients for the current curve degree; `bezierBlend` rewrites them on each
     * call.
     */
    public int binomial[] = new int[5];
    public final Vector3 prevPos = new Vector3();
    public final Vector3 renderPos = new Vector3();
    /**
     * Current ball position in the fixed-point scale produced by `TrigMath.toFixedAlt`. `restPos`
     * and `startPos` hold whole units and are converted whenever they are copied in here.
     */
    public final Vector3 position = new Vector3();
    /**
     * Whole-unit origin of the current flight or roll segment. Each bounce moves it to the contact
     * point, and `setState(2)` moves it to the ball when rolling starts.
     */
    public final Vector3 restPos = new Vector3();
    /**
     * Whole-unit point the shot was played from; `resetBall` and `resetShot` return the ball here.
     */
    public final Vector3 startPos = new Vector3();
    public final Vector3 outPos = new Vector3();
    public final Vector3 settlePos = new Vector3();
    /**
     * Current velocity: integrated during roll, rebuilt by `flightPosition` in flight, and set
     * straight from the aim in putts and the cup slide.
     */
    public final Vector3 velocity;
    /**
     * Initial velocity of the current flight segment. `bounce` replaces it, and rolling uses it as
     * the starting speed that drag wears down.
     */
    public final Vector3 launchVel;
    /**
     * Lateral push derived from accumulated spin. `bounce` adds it to the rebound velocity once
     * and then clears it.
     */
    public final Point2 spinOffset;
    public final Point2 screenPos;
    public final Point2 tmpScreen;
    public byte bounceCount;
    public int power;
    public byte surface;
    public boolean landed;
    /**
     * Selects the branch `update` runs; it is normally changed through `setState`, whose side
     * effects some states need.
     */
    public byte state;
    public byte shotType;
    public byte spinSteps;
    public boolean hitOnce;
    /**
     * Thirty-two path entries. Each holds a velocity (`start`), a point (`end`), a duration
     * (`frame`) and an `active` flag telling `findTrailPoint` to extend the trail from that point.
     */
    public Path trail[];
    /**
     * Elapsed time along the putting trail while following it. Once `phase` is 5 it counts how
     * long the ball has rested before the shot is resolved.
     */
    public int settleTime;
    public boolean onGreen;
    public int stepLength;
    public final Vector3 aimDir;
    /**
     * Four height samples around the putting point, filled by `fillCorners` and turned into a
     * slope normal by `computeQuadNormal`.
     */
    public CornerSample quads[];
    public final Vector3 lastNormal;
    public boolean holed;
    public boolean nearHole;
    /**
     * Outcome chosen for the putt approach: `buildCurve` sets 1 or 2, `buildArc` sets 3 or 4, and
     * `endRoll` turns 1, 2 and 3 into 5.
     */
    public byte phase;
    /**
     * Putting stage: 0 builds the trail, 1 follows it, and 3 marks a putt that started within
     * squared distance 576 of the hole.
     */
    public byte aimPhase;
    public int flightTime;
    /**
     * Time at which the vertical launch speed is used up by gravity. Flight resets after half of
     * it once `landed` is set, and `drawTrail` starts its dots there.
     */
    public int apexTime;
    public ShotScene game;
    public IglSprite ballSprite;
    public IglSprite shadowSprite;
    public TextTyper ballFrame;
    public TextTyper trailFrame;
    public TextTyper shadowFrame;
    /**
     * Per-surface-code percentages for `bounce`: a random value between `pitchMin` and `pitchMax`,
     * inclusive, is the share of rebound speed kept.
     */
    public byte pitchMax[];
    public byte pitchMin[];
    /**
     * Per-surface-code roll drag used in `integrateRoll`. `buildTrail` stops at its first point
     * when the entry for the current surface is zero.
     */
    public int dragFactor[];
    /**
     * Animation offset for the preview dots: it grows by 10 per draw and wraps to 0 after passing
     * 100.
     */
    public int trailOffset;
    public short spinAmount;
    public final Triplet bounceNormal;
    public int lateralOffset;
    private final Vector3 scratchA;
    /**
     * General scratch vector. It holds whole-unit copies of the ball for hit tests, keeps the
     * ground height found by the last test (read by `render` and the flight touchdown test), and
     * is what `trajectoryPointAt` returns.
     */
    private final Vector3 negVel;
    private final Vector3 groundPos;
    private final Vector3 scratchB;
    private final Vector3 scratchC;
    private final Triplet surfaceNormal;
    private final Point2 probeVec;
    /**
     * Start point before the last `resolveStop`, so `undoShot` can put the ball back. While all
     * three components are zero, `undoShot` does nothing.
     */
    private final Vector3 previousStart;
    /**
     * Set by `countHits` when both of its search loops finished before their limits; `computeLie`
     * reads it.
     */
    private boolean spotFound;

    /**
     * Arithmetic shift, so negative values round down: -5 becomes -2.
     */
    private static int toCoarse(int value)
    {
        return value >> 2;
    }

    private static int toFixed(int value)
    {
        return TrigMath.toFixedAlt(value);
    }

    private static int toWhole(int value)
    {
        return TrigMath.fromFixed(value);
    }

    /**
     * Leaves `game` unset, the four `quads` entries null and the bounce tables zero; only the
     * scene constructor fills them.
     */
    public ShotController()
    {
        velocity = new Vector3();
        launchVel = new Vector3();
        spinOffset = new Point2();
        screenPos = new Point2();
        tmpScreen = new Point2();
        aimDir = new Vector3();
        quads = new CornerSample[4];
        lastNormal = new Vector3();
        pitchMax = new byte[11];
        pitchMin = new byte[11];
        dragFactor = new int[11];
        bounceNormal = new Triplet();
        scratchA = new Vector3();
        negVel = new Vector3();
        groundPos = new Vector3();
        scratchB = new Vector3();
        scratchC = new Vector3();
        surfaceNormal = new Triplet();
        probeVec = new Point2();
        previousStart = new Vector3();
    }

    public ShotController(ShotScene shotscene)
    {
        velocity = new Vector3();
        launchVel = new Vector3();
        spinOffset = new Point2();
        screenPos = new Point2();
        tmpScreen = new Point2();
        aimDir = new Vector3();
        quads = new CornerSample[4];
        lastNormal = new Vector3();
        pitchMax = new byte[11];
        pitchMin = new byte[11];
        dragFactor = new int[11];
        bounceNormal = new Triplet();
        scratchA = new Vector3();
        negVel = new Vector3();
        groundPos = new Vector3();
        scratchB = new Vector3();
        scratchC = new Vector3();
        surfaceNormal = new Triplet();
        probeVec = new Point2();
        previousStart = new Vector3();
        game = shotscene;
        // Corner samples are allocated once and refilled by `fillCorners` on every slope query.
        for(int i = 0; i < 4; i++)
            quads[i] = new CornerSample();

        // Bounce keep ranges indexed by surface code 0 to 10. For code 1 the rebound keeps 40 to
        // 42 percent before the slope correction in `bounce`.
        pitchMax[0] = 30;
        pitchMin[0] = 30;
        pitchMax[1] = 42;
        pitchMin[1] = 40;
        pitchMax[2] = 42;
        pitchMin[2] = 40;
        pitchMax[3] = 45;
        pitchMin[3] = 42;
        pitchMax[4] = 30;
        pitchMin[4] = 25;
        pitchMax[5] = 0;
        pitchMin[5] = 0;
        pitchMax[6] = 0;
        pitchMin[6] = 0;
        pitchMax[7] = 30;
        pitchMin[7] = 25;
        pitchMax[8] = 0;
        pitchMin[8] = 0;
        pitchMax[9] = 60;
        pitchMin[9] = 60;
        pitchMax[10] = 0;
        pitchMin[10] = 0;
        // Roll drag per surface code. Speed is scaled by 100 / (100 + drag × time / 1000), so code
        // 1 (60) at time 1000 keeps 100/160 of the launch speed.
        dragFactor[0] = 100;
        dragFactor[1] = 60;
        dragFactor[2] = 60;
        dragFactor[3] = 50;
        dragFactor[4] = 120;
        dragFactor[5] = 65534;
        dragFactor[6] = 65534;
        dragFactor[7] = 98;
        dragFactor[8] = 100;
        dragFactor[9] = 10;
        dragFactor[10] = 2000;
        bounceCount = 0;
        // Starts idle; state 0 has no branch in `update`.
        setState((byte)0);
        power = 100;
        trail = null;
        hitOnce = false;
        spotFound = false;
    }

    /**
     * Loads one resource per call and returns a progress percentage, so callers repeat it until it
     * returns 100. The order matters: animations come from sprites loaded on earlier calls, and
     * `clearTrail` needs `trail` to exist.
     */
    public int loadProgress()
    {
        if(ballSprite == null)
        {
            ballSprite = (IglSprite)ResourceCache.load(ResourceCache.KIND_SCENE, "ball.spr");
            return 20;
        }
        if(ballFrame == null)
        {
            ballFrame = ballSprite.loadAnimation("b0");
            if(ballFrame != null)
            {
                ballFrame.addListener(this);
                ballFrame.reset();
            }
            // A second animation from the same sprite lets `drawTrail` switch frames for the dots
            // without changing the ball's own frame.
            trailFrame = ballSprite.loadAnimation("b0");
            if(trailFrame != null)
            {
                trailFrame.addListener(this);
                trailFrame.reset();
            }
            return 40;
        }
        if(shadowSprite == null)
        {
            shadowSprite = (IglSprite)ResourceCache.load(ResourceCache.KIND_SCENE, "ball_shadow.spr");
            return 50;
        }
        if(shadowFrame == null)
        {
            shadowFrame = shadowSprite.loadAnimation("shad1");
            if(shadowFrame != null)
            {
                shadowFrame.addListener(this);
                shadowFrame.reset();
            }
            return 60;
        }
        if(trail == null)
        {
            // Thirty-two entries are the ceiling every trail builder works within (`buildTrail`
            // stops at 31 more points, `buildArc` writes 31 and `buildCurve` 31 or 32).
            trail = new Path[32];
            for(int i = 0; i < 32; i++)
                trail[i] = new Path();

            clearTrail();
            return 80;
        } else
        {
            return 100;
        }
    }

    /**
     * Callbacks from the three registered animations; both ignore their input.
     */
    public void onFrame(short frame)
    {
    }

    public void onCommand(String s1)
    {
    }

    /**
     * Draws the shadow and then the ball, clipped to the canvas minus a 22-pixel band at top and
     * bottom. `screenPos` must already be set by `updateAimMarker`.
     */
    public void render(Mobile mobile, Graphics graphics)
    {
        if(done)
            return;
        // The default places the shadow fully off-screen for the cases below that find no ground
        // point to project.
        int i = -ballSprite.frameWidth;
        int j = -ballSprite.frameHeight;
        // In flight the shadow is projected from the ground point in `renderPos`, and only over a
        // surface other than code 0.
        if(state == 1)
        {
            if(surface != 0)
            {
                mobile.holeRenderer.projectPointInverse(renderPos, tmpScreen);
                i = tmpScreen.x - (ballSprite.frameWidth >> 1);
                j = tmpScreen.y - ballSprite.frameHeight + 4;
            }
        } else
        if(renderPos.y <= TrigMath.fromFixed(position.y))
        {
            i = screenPos.x - (ballSprite.frameWidth >> 1);
            j = screenPos.y - ballSprite.frameHeight + 4;
        }
        GameCanvas.saveClip(graphics);
        graphics.setClip(0, 22, GameCanvas.canvasWidth, GameCanvas.canvasHeight - 44);
        // In state 5 both sprites appear only once the scene's `height` exceeds 50. In every other
        // state they are drawn unless the state is 8.
        if(state == 5 ? game.height > 50 : state != 8 || state == 9)
            shadowFrame.paint(graphics, i, j);
        i = screenPos.x - (ballSprite.frameWidth >> 1);
        j = screenPos.y - ballSprite.frameHeight;
        if(state == 5 ? game.height > 50 : state != 8 || state == 9)
            ballFrame.paint(graphics, i, j);
        GameCanvas.restoreClip(graphics);
    }

    /**
     * Per-frame step. It advances the ball animation, runs the branch for `state`, and then
     * refreshes `renderPos`, the ground point under the ball that `render` uses for the shadow.
     */
    public void update(Mobile mobile)
    {
        ballFrame.advance(GameCanvas.frameTime);
        // Over surface code 0 the ground height comes from the camera bounds' upper y instead of a
        // hit test.
        if(surface == 0)
            negVel.y = mobile.holeRenderer.camera.getMax().y;
        switch(state)
        {
        case 1: // '\001'
            {
                // Whole-unit position before this frame's move; `snapToLine` tests the segment
                // from here to the new point.
                prevPos.copyFrom(position);
                prevPos.x = TrigMath.fromFixed(prevPos.x);
                prevPos.y = TrigMath.fromFixed(prevPos.y);
                prevPos.z = TrigMath.fromFixed(prevPos.z);
                flightTime += GameCanvas.frameTime;
                // `flightPosition` returns the shared `scratchB`, so the result is copied before
                // any other helper overwrites it.
                position.copyFrom(flightPosition(flightTime, velocity, restPos, launchVel, true));
                negVel.x = TrigMath.fromFixed(position.x);
                negVel.y = TrigMath.fromFixed(position.y);
                negVel.z = TrigMath.fromFixed(position.z);
                trace.options.copyFrom(negVel);
                game.hitResult = mobile.holeRenderer.hitTest(trace);
                negVel.copyFrom(trace.options);
                surfaceNormal.copyFrom(trace.normal);
                surface = trace.mode;
                // Once `landed` is set, a shot still airborne past half its apex time is sent back
                // to its start.
                if(landed && flightTime > apexTime >> 1)
                {
                    resetBall();
                    return;
                }
                // Touchdown happens when the ball drops below the ground height found by the hit
                // test, or when it is over a terminal surface after at least one bounce. Surface 8
                // settles the ball, other terminal codes reset it, and ground near the hole drops
                // it in.
                if(TrigMath.fromFixed(position.y) < negVel.y || isTerminal(surface) && bounceCount > 0)
                {
                    if(surface == 8)
                    {
                        settleOnLie();
                        return;
                    }
                    if(isTerminal(surface))
                    {
                        resetBall();
                        return;
                    }
                    scratchA.x = TrigMath.fromFixed(position.x);
                    scratchA.y = TrigMath.fromFixed(position.y);
                    scratchA.z = TrigMath.fromFixed(position.z);
                    int l1 = ShotScene.distanceSquared(scratchA, game.holePos);
                    // Squared whole-unit distance to the hole below 7 counts as holing out in
                    // flight.
                    if(l1 < 7)
                    {
                        game.queueEvent(44, ResourceCache.getSoundManager().currentTrack);
                        dropInCup();
                        return;
                    }
                    bounce(negVel, surfaceNormal, surface);
                    // After the bounce, a vertical rebound speed below 256 switches to rolling;
                    // `setState(2)` captures the ball as the roll origin.
                    if(launchVel.y < 256)
                    {
                        setState((byte)2);
                        return;
                    }
                }
                if(isOutsideBounds(mobile, position))
                {
                    resetBall();
                    return;
                }
                ballPos.x = nextPos.x = TrigMath.fromFixed(position.x);
                ballPos.y = nextPos.y = TrigMath.fromFixed(position.y);
                ballPos.z = nextPos.z = TrigMath.fromFixed(position.z);
                // Before the first bounce the ball is also tested against camera faces. On surface
                // 3, if `snapToLine` reports a crossing, the ball rebounds off a normal made from
                // the squared velocity shares.
                if(bounceCount == 0)
                {
                    trace.options.copyFrom(nextPos);
                    SoftRasterizer.intersectFace(mobile.holeRenderer.camera, trace);
                    surface = trace.mode;
                    surfaceNormal.copyFrom(trace.normal);
                    nextPos.copyFrom(trace.options);
                    if(surface == 3 && mobile.holeRenderer.snapToLine(prevPos, ballPos, nextPos))
                    {
                        game.queueEvent(44, ResourceCache.getSoundManager().currentTrack);
                        int ix = velocity.x;
                        int iy = velocity.y;
                        int iz = velocity.z;
                        // `j2` is the squared speed over 256, so each component becomes
                        // v²×256/|v|². For velocity (16, 0, 0), `j2` is 1 and the normal is (256,
                        // 0, 0).
                        int j2 = (ix * ix + iy * iy + iz * iz) >> 8;
                        surfaceNormal.valueA = (short)(ix * ix / j2);
                        surfaceNormal.valueB = (short)(iy * iy / j2);
                        surfaceNormal.valueC = (short)(iz * iz / j2);
                        bounce(nextPos, surfaceNormal, (byte)0);
                    }
                }
                break;
            }

        case 2: // '\002'
            {
                // Rolling: `integrateRoll` moves x and z and reports when roll time passes 1500.
                // The hit test then keeps y on the ground. Exits are checked in order: out of
                // bounds, surface 8, terminal surface, near the cup, then a timed stop.
                boolean flag = integrateRoll(GameCanvas.frameTime, surfaceNormal);
                negVel.x = TrigMath.fromFixed(position.x);
                negVel.y = TrigMath.fromFixed(position.y);
                negVel.z = TrigMath.fromFixed(position.z);
                trace.options.copyFrom(negVel);
                game.hitResult = mobile.holeRenderer.hitTest(trace);
                negVel.copyFrom(trace.options);
                surfaceNormal.copyFrom(trace.normal);
                surface = trace.mode;
                position.y = TrigMath.toFixedAlt(negVel.y);
                scratchA.x = TrigMath.fromFixed(position.x);
                scratchA.y = TrigMath.fromFixed(position.y);
                scratchA.z = TrigMath.fromFixed(position.z);
                int k1 = ShotScene.distanceSquared(scratchA, game.holePos);
                if(isOutsideBounds(mobile, position))
                {
                    resetBall();
                    return;
                }
                if(surface == 8)
                {
                    settleOnLie();
                    return;
                }
                if(isTerminal(surface))
                {
                    resetBall();
                    return;
                }
                if(k1 < 7)
                {
                    game.queueEvent(44, ResourceCache.getSoundManager().currentTrack);
                    dropInCup();
                    return;
                }
                if(flag)
                {
                    // A timed stop on surface code 4 plays sound -1 before the lie is resolved.
                    if(surface == 4)
                        game.sounds.play((byte)-1);
                    resolveStop();
                }
                break;
            }

        case 3: // '\003'
            resolveStop();
            break;

        // Putt rolling: leaving the bounds resets the ball and ends the roll, and surface 8
        // settles it. Otherwise `updatePutt` follows the precomputed trail and may switch to state
        // 5 through `checkHole`.
        case 4: // '\004'
            try
            {
                negVel.x = TrigMath.fromFixed(position.x);
                negVel.y = TrigMath.fromFixed(position.y);
                negVel.z = TrigMath.fromFixed(position.z);
                trace.options.copyFrom(negVel);
                game.hitResult = mobile.holeRenderer.hitTest(trace);
                negVel.copyFrom(trace.options);
                surfaceNormal.copyFrom(trace.normal);
                surface = trace.mode;
                if(isOutsideBounds(mobile, position))
                {
                    resetBall();
                    endRoll();
                    return;
                }
                if(surface != 8)
                {
                    updatePutt(mobile);
                    groundPos.x = toWhole(position.x);
                    groundPos.y = toWhole(position.y);
                    groundPos.z = toWhole(position.z);
                    // `updatePutt` can move the ball into the cup approach; the scene is told 23
                    // in the same frame.
                    if(state == 5)
                        game.nextState = 23;
                    if(phase == 5)
                        phase = 0;
                    break;
                }
                settleOnLie();
                endRoll();
                return;
            }
            catch(Exception _ex)
            {
                // the roll can't go on: the ball stops where it is
                endRoll();
                break;
            }

        case 5: // '\005'
            {
                // Cup approach. If the ball has drifted past squared distance 576 while the scene
                // is in its near-cup state, putting resumes; nothing moves until the scene's
                // `height` reaches 50.
                scratchA.x = TrigMath.fromFixed(position.x);
                scratchA.y = TrigMath.fromFixed(position.y);
                scratchA.z = TrigMath.fromFixed(position.z);
                if(ShotScene.distanceSquared(scratchA, game.holePos) > 576 && game.state == ShotScene.STATE_NEAR_CUP)
                {
                    setState((byte)4);
                    return;
                }
                if(game.height < 50)
                    return;
                int i1 = updatePutt(mobile);
                // Trail index 16 or later lies on the curved part written by `buildCurve`. For
                // phase 1 this marks the ball as done once and plays sound 6.
                if(!done && i1 >= 16 && phase == 1)
                {
                    done = true;
                    game.sounds.play((byte)6);
                }
                // After phase 5 has rested for more than 200 time units, the shot is resolved. A
                // holed ball goes to state 9 and the scene's holed state; otherwise state 6 sends
                // the scene 25 and drops back to idle next frame.
                if(phase == 5 && settleTime > 200)
                {
                    resolveStop();
                    setState((byte)6);
                    if(holed)
                    {
                        setState((byte)9);
                        game.nextState = ShotScene.STATE_HOLED;
                        return;
                    }
                    settleTime = 0;
                    game.nextState = 25;
                }
                break;
            }

        // A one-frame pause before idle, so the scene sees state 6 for one update.
        case 6: // '\006'
            setState((byte)0);
            break;

        // Slide into the cup set up by `aimAtHole`. The position is `restPos` plus velocity × time
        // / 1000, so at time 1000 it has covered the whole offset stored in `velocity`, and
        // `dropInCup` follows.
        case 7: // '\007'
            negVel.x = TrigMath.fromFixed(position.x);
            negVel.y = TrigMath.fromFixed(position.y);
            negVel.z = TrigMath.fromFixed(position.z);
            trace.options.copyFrom(negVel);
            game.hitResult = mobile.holeRenderer.hitTest(trace);
            negVel.copyFrom(trace.options);
            surface = trace.mode;
            surfaceNormal.copyFrom(trace.normal);
            position.y = TrigMath.toFixedAlt(negVel.y);
            flightTime += GameCanvas.frameTime;
            position.x = TrigMath.toFixedAlt(restPos.x) + (velocity.x * flightTime) / 1000;
            position.z = TrigMath.toFixedAlt(restPos.z) + (velocity.z * flightTime) / 1000;
            if(flightTime > 1000)
            {
                dropInCup();
                return;
            }
            break;

        default:
            break;
        }
        // Over surface 0 the shadow point is cleared; otherwise it is the ball's x and z at the
        // fixed-point ground height.
        if(surface == 0)
        {
            renderPos.x = 0;
            renderPos.z = 0;
            renderPos.y = 0;
            return;
        } else
        {
            renderPos.x = position.x;
            renderPos.z = position.z;
            renderPos.y = TrigMath.toFixedAlt(negVel.y);
            return;
        }
    }

    /**
     * Places the ball at a whole-unit point and clears all motion and spin; the point becomes both
     * start and rest position.
     */
    public void reset(Vector3 vector3)
    {
        launchVel.x = 0;
        launchVel.y = 0;
        launchVel.z = 0;
        velocity.x = 0;
        velocity.y = 0;
        velocity.z = 0;
        spinOffset.x = 0;
        spinOffset.y = 0;
        spinAmount = 0;
        spinSteps = 0;
        startPos.copyFrom(vector3);
        restPos.copyFrom(vector3);
        position.x = TrigMath.toFixedAlt(startPos.x);
        position.y = TrigMath.toFixedAlt(startPos.y);
        position.z = TrigMath.toFixedAlt(startPos.z);
    }

    /**
     * Each call adds the scene's `spinRate.z` to the spin, up to 20 times. The shot type then
     * picks a horizontal direction, turned from angle `i` and scaled (code 1: turned -90 degrees,
     * scaled 5/8). The spin projected on that direction becomes `spinOffset`.
     */
    public void applyShotType(int i, byte byte0)
    {
        if(spinSteps < 20)
        {
            spinAmount += game.spinRate.z;
            spinSteps++;
        }
        shotType = byte0;
        switch(byte0)
        {
        // Code 16 clears the accumulated spin, so the offset computed below comes out zero.
        case 16: // '\020'
            spinAmount = 0;
            spinSteps = 0;
            break;

        case 7: // '\007'
        default:
            break;

        case 4: // '\004'
            scratchA.copyFrom(unitVector(i, 0));
            break;

        case 9: // '\t'
            scratchA.copyFrom(unitVector(i - TrigMath.toFixed2(155), 0));
            scratchA.x = scratchA.x * 20 / 10;
            scratchA.z = scratchA.z * 20 / 10;
            break;

        case 10: // '\n'
            scratchA.copyFrom(unitVector(i + TrigMath.toFixed2(155), 0));
            scratchA.x = scratchA.x * 20 / 10;
            scratchA.z = scratchA.z * 20 / 10;
            break;

        case 8: // '\b'
            scratchA.copyFrom(unitVector(i + TrigMath.toFixed2(180), 0));
            scratchA.x = scratchA.x * 30 / 10;
            scratchA.z = scratchA.z * 30 / 10;
            break;

        case 5: // '\005'
            scratchA.copyFrom(unitVector(i - TrigMath.toFixed2(45), 0));
            scratchA.x = (15 * scratchA.x) / 10;
            scratchA.z = (15 * scratchA.z) / 10;
            break;

        case 6: // '\006'
            scratchA.copyFrom(unitVector(i + TrigMath.toFixed2(45), 0));
            scratchA.x = (15 * scratchA.x) / 10;
            scratchA.z = (15 * scratchA.z) / 10;
            break;

        case 1: // '\001'
            scratchA.copyFrom(unitVector(i - TrigMath.toFixed2(90), 0));
            scratchA.x = (5 * scratchA.x) / 8;
            scratchA.z = (5 * scratchA.z) / 8;
            break;

        case 2: // '\002'
            scratchA.copyFrom(unitVector(i + TrigMath.toFixed2(90), 0));
            scratchA.x = (5 * scratchA.x) / 8;
            scratchA.z = (5 * scratchA.z) / 8;
            break;
        }
        // Together the two shifts divide by 4096: spin 40 with a direction x of 256 gives 10240,
        // then 640, then 2.
        int j = spinAmount * scratchA.x;
        j = j >> 4;
        spinOffset.x = j >> 8;
        j = spinAmount * scratchA.z;
        j = j >> 4;
        spinOffset.y = j >> 8;
    }

    /**
     * Builds the launch velocity from the club table's range for the current aim and its height
     * bonus, at the current `power` percentage. It records the apex time and starts flight (state
     * 1), so `update` begins integrating from `restPos`.
     */
    public void launch(ScaleTable shottabledata, Point2 point2, int loft, int strength)
    {
        landed = false;
        launchVel.copyFrom(trajectoryPointAt(shottabledata, point2, loft, strength, power, shottabledata.selectA(game.aimAngle), shottabledata.selectB(shottabledata.highB)));
        // Vertical speed divided by the negated gravity gives the rise time, scaled by 1000 into
        // the same units as `flightTime`.
        apexTime = TrigMath.fromFixedAlt(launchVel.y / -game.gravity * 1000);
        velocity.copyFrom(launchVel);
        flightTime = 0;
        bounceCount = 0;
        setState((byte)1);
        game.nextState = ShotScene.STATE_FLIGHT;
    }

    /**
     * Pins the ball to the hole's height and stores the full fixed-point offset to the hole in
     * `velocity`; state 7 then covers that offset in 1000 time units.
     */
    public void aimAtHole()
    {
        scratchA.copyFrom(game.holePos);
        scratchA.y = TrigMath.toFixedAlt(scratchA.y);
        scratchA.x = TrigMath.toFixedAlt(scratchA.x);
        scratchA.z = TrigMath.toFixedAlt(scratchA.z);
        position.y = scratchA.y;
        velocity.x = scratchA.x - position.x;
        velocity.y = 0;
        velocity.z = scratchA.z - position.z;
        setState((byte)7);
    }

    /**
     * Sends the ball back to where the shot was played, stops all motion, tells the scene 20 and
     * re-aims the camera. Used for terminal surfaces, leaving the bounds and the `landed` timeout.
     */
    private void resetBall()
    {
        game.nextState = 20;
        game.pendingX = 0;
        game.pendingY = 0;
        setState((byte)0);
        position.copyFrom(startPos);
        restPos.copyFrom(startPos);
        position.x = TrigMath.toFixedAlt(position.x);
        position.y = TrigMath.toFixedAlt(position.y);
        position.z = TrigMath.toFixedAlt(position.z);
        if(game.lieType != 1)
            game.applyCamera(1, 0, 2, 0);
        game.applyCamera(0, 0, 2, 0);
        launchVel.x = 0;
        launchVel.y = 0;
        launchVel.z = 0;
        velocity.x = 0;
        velocity.y = 0;
        velocity.z = 0;
        game.sounds.play((byte)-1);
    }

    // Searches around the ball for a playable spot; falls back to the given position
    private void computeLie(Vector3 ballpos, Vector3 restpos, byte byte0)
    {
        spotFound = false;
        // Lies of surface code 3 are kept as they are.
        if(byte0 != 3)
        {
            // The probe step is the rest-to-ball direction, normalised by `sqrt256` and
            // `scaleRatio` and then doubled.
            int i = ballpos.x - restpos.x;
            int j = ballpos.z - restpos.z;
            int i1 = TrigMath.sqrt256(i * i + j * j) >> 4;
            int j1 = ShotScene.scaleRatio(i, i1, 4) * 2;
            int k1 = ShotScene.scaleRatio(j, i1, 4) * 2;
            int i2 = 100;
            int j2 = 0;
            int k2 = 0;
            // Eight probe directions 45 degrees apart are tried on a copy of the ball
            // (`scratchA`). The one needing the fewest steps, but more than one, is kept, and the
            // search stops as soon as a probe needs one step or the best needs fewer than 3.
            for(int l1 = 0; l1 < TrigMath.toFixed2(360); l1 += TrigMath.toFixed2(45))
            {
                scratchA.copyFrom(ballpos);
                // Standard 2D rotation of the step by `l1`; the shift by 8 rescales the products
                // of `TrigMath.cos` and `sin`.
                probeVec.x = TrigMath.cos(l1) * j1 - TrigMath.sin(l1) * k1 >> 8;
                probeVec.y = TrigMath.sin(l1) * j1 + TrigMath.cos(l1) * k1 >> 8;
                int j3 = countHits(probeVec, scratchA, -1);
                if(j3 < i2 && j3 > 1)
                {
                    j2 = probeVec.x;
                    k2 = probeVec.y;
                    i2 = j3;
                }
                if(j3 <= 1 || i2 < 3)
                    break;
            }

            // `spotFound` reflects the last probe tried. If it succeeded, the chosen direction is
            // replayed on the real point to move it. Without a usable spot the ball goes back to
            // the rest point.
            if(spotFound)
            {
                if(j2 == 0 && k2 == 0)
                    return;
                probeVec.x = j2;
                probeVec.y = k2;
                countHits(probeVec, ballpos, -1);
                return;
            }
            ballpos.copyFrom(restpos);
        }
    }

    /**
     * Handles landing on surface code 8: the ball walks back along the horizontal line from
     * `restPos` toward the landing point until the surface changes, steps three probe lengths
     * further, and that point becomes the new start after `computeLie`.
     */
    private void settleOnLie()
    {
        game.nextState = 21;
        game.pendingX = 0;
        game.pendingY = 0;
        setState((byte)0);
        probeVec.x = TrigMath.fromFixed(position.x) - restPos.x;
        probeVec.y = TrigMath.fromFixed(position.z) - restPos.z;
        scratchB.x = TrigMath.fromFixed(position.x);
        scratchB.y = TrigMath.fromFixed(position.y);
        scratchB.z = TrigMath.fromFixed(position.z);
        byte lie = 0;
        int j = 0;
        while(j < 1000)
        {
            // The back-step grows with `j` (0, 10, 20 …), so the distance covered grows roughly
            // with the square of the number of attempts.
            int k = probeVec.x * j / 1000;
            int l = probeVec.y * j / 1000;
            scratchB.x -= k;
            scratchB.z -= l;
            trace.options.copyFrom(scratchB);
            game.mobile.holeRenderer.hitTest(trace);
            scratchB.copyFrom(trace.options);
            surfaceNormal.copyFrom(trace.normal);
            if((lie = trace.mode) == 8)
            {
                j += 10;
                continue;
            }
            // Reduces the offset to a short direction step so the final move past the edge is
            // three fixed-size steps, not a fraction of the flight.
            int k1 = TrigMath.sqrt256(probeVec.x * probeVec.x + probeVec.y * probeVec.y) >> 4;
            probeVec.x = ShotScene.scaleRatio(probeVec.x, k1, 4);
            probeVec.y = ShotScene.scaleRatio(probeVec.y, k1, 4);
            scratchB.x -= probeVec.x * 3;
            scratchB.z -= probeVec.y * 3;
            trace.options.copyFrom(scratchB);
            game.mobile.holeRenderer.hitTest(trace);
            scratchB.copyFrom(trace.options);
            surfaceNormal.copyFrom(trace.normal);
            lie = trace.mode;
            settlePos.copyFrom(scratchB);
            break;
        }

        computeLie(settlePos, restPos, lie);
        position.copyFrom(settlePos);
        restPos.copyFrom(settlePos);
        startPos.copyFrom(settlePos);
        position.x = TrigMath.toFixedAlt(position.x);
        position.y = TrigMath.toFixedAlt(position.y);
        position.z = TrigMath.toFixedAlt(position.z);
        if(game.lieType != 1)
            game.applyCamera(1, 0, 2, 0);
        game.applyCamera(0, 0, 2, 0);
        // Event 2 is queued after the ball and camera are placed, so the scene sees the new lie.
        game.queueEvent(2, 0);
        launchVel.x = 0;
        launchVel.y = 0;
        launchVel.z = 0;
        velocity.x = 0;
        velocity.y = 0;
        velocity.z = 0;
    }

    /**
     * First loop: samples eight points in a ring of radius `point2 × j` around `vector3`. While
     * any of them is on a terminal surface, the point moves one step and the ring is tried again,
     * up to 15 rounds. Second loop: steps along `point2` while the ground is surface 3, up to 20
     * times. It returns the ring round count, so 1 means the first ring was clear.
     */
    private int countHits(Point2 point2, Vector3 vector3, int j)
    {
        int stepX = point2.x * j;
        int stepZ = point2.y * j;
        int i1 = 0;
        int j1;
        do
        {
            i1++;
            j1 = 0;
            for(int angle = 0; angle < TrigMath.toFixed2(360); angle += TrigMath.toFixed2(45))
            {
                int offsetX = TrigMath.cos(angle) * stepX - TrigMath.sin(angle) * stepZ >> 8;
                int offsetZ = TrigMath.sin(angle) * stepX + TrigMath.cos(angle) * stepZ >> 8;
                scratchB.x = vector3.x + offsetX;
                scratchB.z = vector3.z + offsetZ;
                // y is cleared before each ring probe; only the hit test's returned point is used.
                scratchB.y = 0;
                trace.options.copyFrom(scratchB);
                game.mobile.holeRenderer.hitTest(trace);
                scratchB.copyFrom(trace.options);
                surfaceNormal.copyFrom(trace.normal);
                if(isTerminal(trace.mode))
                    j1++;
            }

            if(j1 > 0)
            {
                vector3.x += point2.x * j;
                vector3.z += point2.y * j;
            }
        } while(j1 > 0 && i1 < 15);
        int k1 = 0;
        byte byte2;
        do
        {
            trace.options.copyFrom(vector3);
            game.mobile.holeRenderer.hitTest(trace);
            vector3.copyFrom(trace.options);
            surfaceNormal.copyFrom(trace.normal);
            if((byte2 = trace.mode) == 3)
            {
                vector3.x += point2.x;
                vector3.z += point2.y;
            }
            k1++;
        } while(byte2 == 3 && k1 < 20);
        // A spot counts as found only when neither loop ran out of attempts.
        if(i1 < 15 && k1 < 20)
            spotFound = true;
        return i1;
    }

    /**
     * Puts the ball at the hole, resolves the shot, and then marks it as in the cup. State 8 must
     * come after `resolveStop`, which sets the state back to 0.
     */
    private void dropInCup()
    {
        game.sounds.play((byte)6);
        position.x = TrigMath.toFixedAlt(game.holePos.x);
        position.y = TrigMath.toFixedAlt(game.holePos.y);
        position.z = TrigMath.toFixedAlt(game.holePos.z);
        resolveStop();
        setState((byte)8);
    }

    /**
     * Restores the start position and clears spin. The state is written directly, so `setState`
     * side effects do not run.
     */
    public void resetShot()
    {
        done = false;
        state = 0;
        restPos.copyFrom(startPos);
        position.x = TrigMath.toFixedAlt(startPos.x);
        position.y = TrigMath.toFixedAlt(startPos.y);
        position.z = TrigMath.toFixedAlt(startPos.z);
        spinOffset.x = 0;
        spinOffset.y = 0;
        spinAmount = 0;
        spinSteps = 0;
    }

    /**
     * Entering roll (2) turns the current fixed-point position into the whole-unit `restPos`,
     * restarts the timer and rolls from `launchVel`. Entering the cup slide (7) restarts its
     * timer.
     */
    private void setState(byte byte0)
    {
        state = byte0;
        switch(state)
        {
        case 2: // '\002'
            flightTime = 0;
            restPos.x = TrigMath.fromFixed(position.x);
            restPos.y = TrigMath.fromFixed(position.y);
            restPos.z = TrigMath.fromFixed(position.z);
            velocity.copyFrom(launchVel);
            break;

        case 7: // '\007'
            flightTime = 0;
            break;

        default:
            break;
        }
    }

    /**
     * True when idle or when the ball has finished in states 8 or 9.
     */
    public boolean isIdle()
    {
        return state == 0 || isSettled();
    }

    // Picks the ball and shadow frame size from the distance between the two points
    public void pickBallSize(byte puttView, Vector3 eye, Vector3 ball)
    {
        // The squared whole-unit distance selects the sprite frames. At distance 80 (6400), view 0
        // uses `b1`/`shad1` (below 10000), while view 1 uses `b2`/`shad2`, because 6400 is not
        // below 6400.
        scratchB.x = TrigMath.fromFixed(ball.x - eye.x);
        scratchB.y = TrigMath.fromFixed(ball.y - eye.y);
        scratchB.z = TrigMath.fromFixed(ball.z - eye.z);
        int i = scratchB.x * scratchB.x + scratchB.y * scratchB.y + scratchB.z * scratchB.z;
        switch(puttView)
        {
        default:
            break;

        case 0: // '\0'
            if(i < 2000)
            {
                ballFrame.load("b0");
                shadowFrame.load("shad0");
            }
            else if(i < 10000)
            {
                ballFrame.load("b1");
                shadowFrame.load("shad1");
            }
            else if(i < 25000)
            {
                ballFrame.load("b2");
                shadowFrame.load("shad2");
            }
            else if(i < 45000)
            {
                ballFrame.load("b3");
                shadowFrame.load("shad3");
            }
            else
            {
                ballFrame.load("b4");
                shadowFrame.load("shad4");
            }
            break;

        case 1: // '\001'
            if(i < 1600)
            {
                ballFrame.load("b0");
                shadowFrame.load("shad0");
            }
            else if(i < 6400)
            {
                ballFrame.load("b1");
                shadowFrame.load("shad1");
            }
            else if(i < 7744)
            {
                ballFrame.load("b2");
                shadowFrame.load("shad2");
            }
            else if(i < 12544)
            {
                ballFrame.load("b2");
                shadowFrame.load("shad3");
            }
            else
            {
                ballFrame.load("b3");
                shadowFrame.load("shad4");
            }
            break;
        }
    }

    /**
     * Projects the ball to the screen point that `render` draws at. In putt state the height is
     * replaced with the hole's height shifted left by 4.
     */
    public void updateAimMarker(Mobile mobile)
    {
        screenPos.x = 0;
        screenPos.y = 0;
        scratchB.copyFrom(position);
        if(game.state == ShotScene.STATE_PUTT)
            scratchB.y = game.holePos.y << 4;
        mobile.holeRenderer.projectPointInverse(scratchB, screenPos);
    }

    /**
     * Draws animated dots along the predicted flight from the apex time down to 0 in steps of 100,
     * each moved forward by `trailOffset`. It uses `launchVel` and `restPos` from the last
     * `predictLanding` or `launch`, and writes its scratch velocity into `negVel`.
     */
    public void drawTrail(Mobile mobile, Graphics graphics)
    {
        trailOffset += 10;
        if(trailOffset > 100)
            trailOffset = 0;

        int i = apexTime;
        for(int j = i - i % 100; j >= 0; j -= 100)
        {
            scratchA.copyFrom(flightPosition(j + trailOffset, negVel, restPos, launchVel, false));
            // Raises the cursor height to at least 768 below the ball, so the clearance test below
            // never sits lower than that.
            if(position.y - 768 > game.cursorPos.y)
                game.cursorPos.y = position.y - 768;
            if(toWhole(scratchA.y) < toWhole(game.cursorPos.y) + CLEARANCE && j > i >> 1)
                continue;
            mobile.holeRenderer.projectPointInverse(scratchA, probeVec);
            int i1 = probeVec.x - (ballSprite.frameWidth >> 1);
            int j1 = probeVec.y - (ballSprite.frameHeight >> 1);
            // `j` is always a multiple of 100, so the modulo tests keep 300 in the 300–499 band,
            // 600 and 900 below 1000, every dot from 1000 to 1999, and multiples of 300 from 2000
            // on.
            if(j < 300)
            {
                trailFrame.load("b1");
            } else
            if(j < 500)
            {
                if(j % 3 != 0)
                    continue;
                trailFrame.load("b2");
            } else
            if(j < 1000)
            {
                if(j % 6 != 0)
                    continue;
                trailFrame.load("b3");
            } else
            if(j < 2000)
            {
                if(j % 10 != 0)
                    continue;
                trailFrame.load("b4");
            } else
            {
                if(j % 15 != 0)
                    continue;
                trailFrame.load("b4");
            }
            trailFrame.paint(graphics, i1, j1);
        }

    }

    /**
     * Only while idle: it estimates where the shot lands horizontally as the range scaled by
     * strength along `point2`, with y left at 0. Range 200 at strength 50 with `point2.x` of 16
     * moves x by 100. It also stores the full-power launch velocity and apex time that `drawTrail`
     * reads.
     */
    public Vector3 predictLanding(ScaleTable shottabledata, Point2 point2, int loft, int strength)
    {
        if(state != 0)
            return outPos;
        int range = shottabledata.selectA(game.aimAngle) * strength / 100;
        outPos.z = position.z + (point2.y * range >> 4);
        outPos.x = position.x + (point2.x * range >> 4);
        outPos.y = 0;
        launchVel.copyFrom(trajectoryPoint(shottabledata, point2, loft, strength, 100, range));
        apexTime = TrigMath.fromFixedAlt(launchVel.y / -game.gravity * 1000);
        return outPos;
    }

    private Vector3 trajectoryPoint(ScaleTable shottabledata, Point2 point2, int angle, int strength, int powerPercent, int range)
    {
        return trajectoryPointAt(shottabledata, point2, angle, strength, powerPercent, range, 0);
    }

    /**
     * The table computes a launch speed for the scaled range and angle; `extra` is added before
     * splitting. Vertical gets sin × speed >> 8 and horizontal gets cos × speed × `point2` >> 16,
     * one shift per fixed factor. The result is the shared `negVel`, which callers copy at once.
     */
    private Vector3 trajectoryPointAt(ScaleTable shottabledata, Point2 point2, int angle, int strength, int powerPercent, int range, int extra)
    {
        // Range 200, strength 50 and power 100 give a table input of 100.
        shottabledata.computeScaled(range * strength / 100 * powerPercent / 100, angle, game.gravity);
        int sinA = TrigMath.sin(angle);
        int cosA = TrigMath.cos(angle);
        negVel.y = sinA * (shottabledata.scaledValue + extra) >> 8;
        negVel.z = point2.y * cosA * (shottabledata.scaledValue + extra) >> 16;
        negVel.x = point2.x * cosA * (shottabledata.scaledValue + extra) >> 16;
        return negVel;
    }

    /**
     * Advances one roll frame of length `i`. Roll time grows by i²/30, which is 30 for a 30-unit
     * frame, so the stop at 1500 comes after about 50 such frames. Speed is the launch speed plus
     * a quarter of the surface normal, divided down by drag over roll time.
     */
    private boolean integrateRoll(int i, Triplet triplet)
    {
        flightTime += i * i / 30;
        velocity.x = (launchVel.x + toCoarse(triplet.valueA)) * 100 / (100 + (dragFactor[surface] * flightTime) / 1000);
        velocity.z = (launchVel.z + toCoarse(triplet.valueC)) * 100 / (100 + (dragFactor[surface] * flightTime) / 1000);
        int j = (velocity.x * i) / 1000;
        int k = (velocity.z * i) / 1000;
        position.x += j;
        position.z += k;
        return flightTime > 1500;
    }

    /**
     * Starts a putt of strength `j` percent of `i`. The roll distance is the square root of that
     * product, raised to 24 unless the ball already lies within radius 24 of the hole. The initial
     * speed is the one that stops within that distance under a deceleration of 18.
     */
    public void startPutt(int i, int j)
    {
        flightTime = 0;
        settleTime = 0;
        phase = 0;
        aimPhase = 0;
        onGreen = true;
        holed = false;
        nearHole = false;
        done = false;
        setState((byte)4);
        int k = j * i / 100;
        int i1 = game.holePos.x;
        int j1 = game.holePos.z;
        int k1 = toWhole(position.x);
        int l1 = toWhole(position.z);
        if((i1 - k1) * (i1 - k1) + (j1 - l1) * (j1 - l1) < 576)
            aimPhase = 3;
        int root = TrigMath.sqrt(k);
        if(root < 24 && aimPhase != 3)
            root = 24;
        // Speed from v = sqrt(2·a·d): distance 32 gives sqrt(1152) ≈ 33.9, then times 4.
        int j2 = TrigMath.sqrt(2 * root * 18) << 2;
        int dx = game.cursorPos.x - position.x;
        int dz = game.cursorPos.z - position.z;
        // The putt heads from the ball toward the scene's cursor. The normalised direction is
        // shifted left by 4 before scaling by speed.
        normalizeVec(aimDir, dx, 0, dz);
        aimDir.x = aimDir.x << 4;
        aimDir.z = aimDir.z << 4;
        velocity.x = aimDir.x * j2 >> 8;
        velocity.y = 0;
        velocity.z = aimDir.z * j2 >> 8;
        // The trail covers the putt distance in about 32 steps, matching the 32 trail entries.
        stepLength = toFixed(root) / 32;
        game.nextState = ShotScene.STATE_PUTT;
        clearTrail();
    }

    // Steps the rolling ball along the green, recording trail points until it stops or leaves the green
    private void buildTrail(Mobile mobile, Vector3 startpos)
    {
        int count = 0;
        trace.options.x = toWhole(startpos.x);
        trace.options.y = toWhole(startpos.y);
        trace.options.z = toWhole(startpos.z);
        mobile.holeRenderer.hitTest(trace);
        surfaceType = trace.mode;
        settleTime = 0;
        int px = startpos.x;
        int py = startpos.y;
        int pz = startpos.z;
        trail[pointCount].start.copyFrom(velocity);
        trail[pointCount].end.x = px;
        trail[pointCount].end.y = py;
        trail[pointCount].end.z = pz;
        trail[pointCount].frame = 0;
        pointCount++;
        count++;
        int speedSq;
        int speed = TrigMath.sqrt(speedSq = velocity.x * velocity.x + velocity.y * velocity.y + velocity.z * velocity.z);
        if(dragFactor[surface] == 0)
            return;
        if(stepLength == 0)
            return;
        // Each step moves `stepLength` along the velocity and stops once the ground is not surface
        // code 3 (off the green). Otherwise it applies slope and constant drag through v² = u² −
        // 2·a·s, and records the point with the time the step took.
        while(speedSq > 0)
        {
            px += stepLength * velocity.x / speed;
            py += stepLength * velocity.y / speed;
            pz += stepLength * velocity.z / speed;
            trace.options.x = toWhole(px);
            trace.options.y = toWhole(py);
            trace.options.z = toWhole(pz);
            mobile.holeRenderer.hitTest(trace);
            int groundY = trace.options.y;
            surfaceType = trace.mode;
            if(surfaceType != 3)
            {
                onGreen = false;
                return;
            }
            onGreen = true;
            if(!onGreen)
                py = toFixed(groundY);
            int oldX = velocity.x;
            int oldY = velocity.y;
            int oldZ = velocity.z;
            applySlope(px, py, pz, slopeAccel, mobile);
            // Constant rolling resistance matching the 18 used in `startPutt`, so a flat putt
            // stops near its planned distance.
            int drag = toFixed(TrigMath.toFixed(18));
            int dragX = drag * velocity.x / speed;
            int dragY = drag * velocity.y / speed;
            int dragZ = drag * velocity.z / speed;
            int along = velocity.x * slopeAccel.x + velocity.y * slopeAccel.y + velocity.z * slopeAccel.z;
            int normalLen = TrigMath.sqrt(slopeAccel.x * slopeAccel.x + slopeAccel.y * slopeAccel.y + slopeAccel.z * slopeAccel.z);
            // A negative `along` means the slope opposes the motion, so its full magnitude slows
            // the ball. When `along` is positive the sign flips and the slope adds speed in the v²
            // update.
            if(along > 0)
                normalLen = -normalLen;
            int remaining;
            if((remaining = speedSq - 2 * (drag * stepLength)) <= 0)
                return;
            int afterNormal;
            if((afterNormal = remaining - 2 * (normalLen * stepLength)) <= 0)
                return;
            int newSpeed = TrigMath.sqrt(afterNormal);
            // Time for the step from the average of old and new speeds, times 1024: a step of 10
            // from speed 30 to 20 gives 20×1024/50 = 409.
            int dt = (2 * stepLength << 10) / (speed + newSpeed);
            settleTime += dt;
            int nx = slopeAccel.x * dt >> 10;
            int ny = slopeAccel.y * dt >> 10;
            int nz = slopeAccel.z * dt >> 10;
            int fx = dragX * dt >> 10;
            int fy = dragY * dt >> 10;
            int fz = dragZ * dt >> 10;
            velocity.x = velocity.x + (nx - fx);
            velocity.y = velocity.y + (ny - fy);
            velocity.z = velocity.z + (nz - fz);
            speed = TrigMath.sqrt(speedSq = velocity.x * velocity.x + velocity.y * velocity.y + velocity.z * velocity.z);
            // A negative dot product with the previous velocity means the ball has turned back on
            // the slope, and the trail ends there.
            if(oldX * velocity.x + oldY * velocity.y + oldZ * velocity.z < 0)
                return;
            if(count >= 31)
                break;
            trail[pointCount].start.copyFrom(velocity);
            trail[pointCount].end.x = px;
            trail[pointCount].end.y = py;
            trail[pointCount].end.z = pz;
            trail[pointCount].frame = dt * 2;
            pointCount++;
            count++;
        }
    }

    /**
     * Drives one frame of the putt. Stage 0 builds the trail. Stage 1 advances a quarter of the
     * frame time along it, checks the cup until `nearHole` is set, and decides what happens when
     * the trail runs out. It returns the trail index reached, which state 5 watches.
     */
    private int updatePutt(Mobile mobile)
    {
        int i = 0;
        switch(aimPhase)
        {
        case 0: // '\0'
            buildTrail(mobile, position);
            settleTime = 0;
            aimPhase = 1;
            break;

        case 1: // '\001'
            {
                ballFrame.advance(GameCanvas.frameTime);
                settleTime += GameCanvas.frameTime >> 2;
                boolean flag1 = findTrailPoint(mobile, settleTime, velocity, position, 0);
                i = aimIndex;
                if(!nearHole)
                    checkHole();
                if(!flag1)
                {
                    scratchA.x = toWhole(position.x);
                    scratchA.y = toWhole(position.y);
                    scratchA.z = toWhole(position.z);
                    // When the trail runs out on surface codes 0, 3, 8 or 9, or after an approach
                    // has been chosen, the roll ends. Otherwise the ball keeps rolling in state 2
                    // at a third of its speed.
                    switch(surfaceType)
                    {
                    case 0: // '\0'
                    case 3: // '\003'
                    case 8: // '\b'
                    case 9: // '\t'
                        endRoll();
                        break;

                    default:
                        if(phase != 0)
                        {
                            endRoll();
                            break;
                        }
                        launchVel.x = velocity.x / 3;
                        launchVel.y = velocity.y / 3;
                        launchVel.z = velocity.z / 3;
                        setState((byte)2);
                        break;
                    }
                }
                break;
            }

        // A near-cup start checks the cup once and, unless `checkHole` changed the stage, moves on
        // to following the trail.
        case 3: // '\003'
            checkHole();
            if(aimPhase == 3)
                aimPhase = 1;
            break;

        default:
            break;
        }
        return i;
    }

    /**
     * Walks the cumulative durations to find the segment containing `target` and interpolates
     * between its end points. With durations 0, 100, 100 and target 150, it lands halfway between
     * points 1 and 2. Past the end it snaps to a single point, or rebuilds the trail from an
     * `active` last point and returns true.
     */
    private boolean findTrailPoint(Mobile mobile, int target, Vector3 outVelocity, Vector3 outPosition, int aim)
    {
        int n = 0;
        int acc = 0;
        int m = 32;
        int p;
        this.aimIndex = aim;
        for(p = 0; p < pointCount; p++)
        {
            n = acc;
            acc += trail[p].frame;
            if(acc <= target) continue;
            m = p;
            break;
        }

        if(p != pointCount)
        {
            if(m == 0)
            {
                outPosition.copyFrom(trail[m].end);
                outVelocity.copyFrom(trail[m].start);
            } else
            {
                outVelocity.copyFrom(trail[m].start);
                int a1 = trail[m].end.x;
                int b1 = trail[m].end.y;
                int c1 = trail[m].end.z;
                int a2 = trail[m - 1].end.x;
                int b2 = trail[m - 1].end.y;
                int c2 = trail[m - 1].end.z;
                outPosition.x = a2 + ((a1 - a2) * (target - n)) / (acc - n);
                outPosition.y = b2 + ((b1 - b2) * (target - n)) / (acc - n);
                outPosition.z = c2 + ((c1 - c2) * (target - n)) / (acc - n);
                // `aimIndex` advances only while interpolating. Otherwise it keeps the `aim`
                // argument, which callers pass as 0.
                this.aimIndex = p;
            }
            return true;
        }
        if(pointCount == 0)
            return false;
        if(pointCount == 1)
        {
            outPosition.copyFrom(trail[0].end);
            outVelocity.copyFrom(trail[0].start);
            return false;
        }
        // An `active` last point marks a fast pass through the cup; the path continues from there
        // as a fresh trail, with time restarted.
        int lastidx = pointCount - 1;
        if(!trail[lastidx].active)
            return false;
        outPosition.copyFrom(trail[lastidx].end);
        clearTrail();
        buildTrail(mobile, outPosition);
        settleTime = 0;
        return true;
    }

    /**
     * Finds the slope pull at a point: the green's height grid is used on the green, a hit test
     * elsewhere. The normal is treated as having length 256, as the flat test `y == 256` implies.
     * The double cross product leaves the part of gravity (0, -70, 0) lying in the surface.
     */
    private void applySlope(int px, int py, int pz, Vector3 slopeOut, Mobile mobile)
    {
        probePos.x = px;
        probePos.y = py;
        probePos.z = pz;
        probePos.x = toWhole(probePos.x);
        probePos.y = toWhole(probePos.y);
        probePos.z = toWhole(probePos.z);
        if(onGreen)
        {
            mobile.holeRenderer.puttingGrid.fillCorners(probePos, game.holePos, quads);
            computeQuadNormal(probePos, rawNormal);
        }
        else
        {
            trace.options.copyFrom(probePos);
            mobile.holeRenderer.hitTest(trace);
            probePos.copyFrom(trace.options);
            rawNormal.copyFrom(trace.normal);
            surface = trace.mode;
        }
        if(onGreen)
        {
            normalizeVec(unitNormal, rawNormal.x, rawNormal.y, rawNormal.z);
        } else
        {
            unitNormal.x = rawNormal.x;
            unitNormal.y = rawNormal.y;
            unitNormal.z = rawNormal.z;
        }
        // The normal is added to the velocity only when it differs from the last one, so each
        // change of slope nudges the ball once.
        if(!lastNormal.isEqualTo(unitNormal))
        {
            lastNormal.copyFrom(unitNormal);
            if(unitNormal.y == 256)
            {
                velocity.y = 0;
            } else
            {
                velocity.x += unitNormal.x;
                velocity.y += unitNormal.y;
                velocity.z += unitNormal.z;
            }
        }
        // (n × g) × n equals g(n·n) − n(g·n), the in-plane part of g times n·n; the shift by 8
        // removes one factor of 256. A flat normal (0, 256, 0) gives a zero pull.
        crossProduct(tmpVecB, unitNormal.x, unitNormal.y, unitNormal.z, 0, -70, 0);
        crossProduct(slopeOut, tmpVecB.x, tmpVecB.y, tmpVecB.z, unitNormal.x, unitNormal.y, unitNormal.z);
        slopeOut.x >>= 8;
        slopeOut.y >>= 8;
        slopeOut.z >>= 8;
    }

    /**
     * Returns null and leaves `out` untouched for a null target or a zero-length input.
     */
    private static Vector3 normalizeVec(Vector3 out, int x, int y, int z)
    {
        if(out == null)
            return null;
        int len;
        if((len = TrigMath.sqrt(x * x + y * y + z * z)) == 0)
            return null;
        out.x = TrigMath.toFixed8(x) / len;
        out.y = TrigMath.toFixed8(y) / len;
        out.z = TrigMath.toFixed8(z) / len;
        return out;
    }

    private static Vector3 crossProduct(Vector3 out, int x1, int y1, int z1, int x2, int y2, int z2)
    {
        if(out == null)
            return null;
        out.x = y1 * z2 - z1 * y2;
        out.y = z1 * x2 - x1 * z2;
        out.z = x1 * y2 - y1 * x2;
        return out;
    }

    // Surface normal of the green quad around the hole that contains the point
    private void computeQuadNormal(Vector3 point, Vector3 normalOut)
    {
        int heightA = (quads[0].height + quads[2].height) / 2;
        int heightB = (quads[1].height + quads[3].height) / 2;
        // Both branches pick the lower of the two diagonal midpoint heights as the centre height.
        int centerY = heightA == heightB || heightA <= heightB ? heightA : heightB;
        int holeX = game.holePos.x;
        int holeZ = game.holePos.z;
        quads[0].worldX = holeX + (quads[0].column - 11) * 32;
        quads[0].worldZ = holeZ + (quads[0].row - 11) * 32;
        quads[1].worldX = holeX + (quads[1].column - 11) * 32;
        quads[1].worldZ = holeZ + (quads[1].row - 11) * 32;
        quads[2].worldX = holeX + (quads[2].column - 11) * 32;
        quads[2].worldZ = holeZ + (quads[2].row - 11) * 32;
        quads[3].worldX = holeX + (quads[3].column - 11) * 32;
        quads[3].worldZ = holeZ + (quads[3].row - 11) * 32;
        int centerX = (quads[0].worldX + quads[2].worldX) / 2;
        int centerZ = (quads[0].worldZ + quads[2].worldZ) / 2;
        int diagAX = quads[2].worldX - quads[0].worldX;
        int diagAY = quads[2].height - quads[0].height;
        int diagAZ = quads[2].worldZ - quads[0].worldZ;
        int diagBX = quads[3].worldX - quads[1].worldX;
        int diagBY = quads[3].height - quads[1].height;
        int diagBZ = quads[3].worldZ - quads[1].worldZ;
        int sideA = diagAX * (point.x - quads[0].worldX) + diagAY * (point.y - quads[0].height) + diagAZ * (point.z - quads[0].worldZ);
        int sideB = diagBX * (point.x - quads[1].worldX) + diagBY * (point.y - quads[1].height) + diagBZ * (point.z - quads[1].worldZ);
        int x0 = quads[0].worldX - centerX;
        int y0 = quads[0].height - centerY;
        int z0 = quads[0].worldZ - centerZ;
        int x1 = quads[1].worldX - centerX;
        int y1 = quads[1].height - centerY;
        int z1 = quads[1].worldZ - centerZ;
        int x2 = quads[2].worldX - centerX;
        int y2 = quads[2].height - centerY;
        int z2 = quads[2].worldZ - centerZ;
        int x3 = quads[3].worldX - centerX;
        int y3 = quads[3].height - centerY;
        int z3 = quads[3].worldZ - centerZ;
        if(sideA > 0)
        {
            if(sideB > 0)
            {
                crossProduct(normalOut, x3, y3, z3, x2, y2, z2);
                return;
            }
            crossProduct(normalOut, x0, y0, z0, x3, y3, z3);
            return;
        }
        if(sideB > 0)
        {
            crossProduct(normalOut, x2, y2, z2, x1, y1, z1);
            return;
        }
        crossProduct(normalOut, x1, y1, z1, x0, y0, z0);
    }

    // Checks whether the rolling ball's path crosses the cup and plans the approach
    private void checkHole()
    {
        int holeX = game.holePos.x;
        int holeZ = game.holePos.z;
        int k = toWhole(position.x);
        int l = toWhole(position.z);
        if((holeX - k) * (holeX - k) + (holeZ - l) * (holeZ - l) < 576)
        {
            int i1 = toWhole(velocity.x);
            int j1 = toWhole(velocity.z);
            int i2 = i1 * i1 + j1 * j1;
            // the ball no longer moves by a whole unit: its path can't be worked out, nor reach the cup
            if(i2 == 0)
                return;
            int j2 = 2 * (i1 * (k - holeX) + j1 * (l - holeZ));
            int k2 = (k - holeX) * (k - holeX) + (l - holeZ) * (l - holeZ) - 576;
            int l2 = k + (i1 * (-j2 - TrigMath.sqrt(j2 * j2 - 4 * i2 * k2))) / (2 * i2);
            int i3 = l + (j1 * (-j2 - TrigMath.sqrt(j2 * j2 - 4 * i2 * k2))) / (2 * i2);
            int j3 = k + (i1 * (-j2 + TrigMath.sqrt(j2 * j2 - 4 * i2 * k2))) / (2 * i2);
            int k3 = l + (j1 * (-j2 + TrigMath.sqrt(j2 * j2 - 4 * i2 * k2))) / (2 * i2);
            if((l2 - j3) * (l2 - j3) + (i3 - k3) * (i3 - k3) < 1600)
            {
                nearHole = true;
                if(aimPhase == 3)
                    aimPhase = 0;
                return;
            }
            setState((byte)5);
            nearHole = true;
            // The 2D cross product of velocity with the ball-to-hole offset, squared and divided
            // by the squared speed, gives the squared distance from the hole to the line of
            // travel.
            int cross = toFixed(j1 * holeX) - toFixed(holeZ * i1) + toFixed(i1 * l) - toFixed(j1 * k);
            int offsetSq = cross * cross / (j1 * j1 + i1 * i1);
            int speed = TrigMath.sqrt(i2);
            // Lines passing at most squared 324 from the centre get the curved approach, except
            // slow balls (speed below 105) that did not start near the cup. Wider lines go
            // straight through.
            if(offsetSq <= 324)
            {
                if(aimPhase == 3)
                {
                    buildCurve(l2, j3, i3, k3, speed, offsetSq);
                    return;
                }
                if(speed < 105)
                {
                    buildArc(i1, j1, l2, i3, speed);
                    return;
                }
                buildCurve(l2, j3, i3, k3, speed, offsetSq);
                return;
            }
            buildArc(i1, j1, l2, i3, speed);
        }
    }

    // Straight approach through the cup
    private void buildArc(int i, int j, int k, int l, int i1)
    {
        int holeY = game.holePos.y;
        int startX;
        int startY;
        int startZ;
        int step;
        if(aimPhase == 3)
        {
            int distance = i1 > 118 ? toFixed(48) : toFixed(20) * i1 / 118;
            startX = position.x;
            startY = toFixed(holeY);
            startZ = position.z;
            step = distance / 32;
            clearTrail();
        } else
        {
            int distance = i1 < 118 ? i1 < 105 ? toFixed(20) * i1 / 118 : toFixed(30) * i1 / 118 : toFixed(48);
            settleTime = 0;
            position.x = toFixed(k);
            position.y = toFixed(holeY);
            position.z = toFixed(l);
            clearTrail();
            step = distance / 32;
            startX = toFixed(k);
            startY = toFixed(holeY);
            startZ = toFixed(l);
        }
        for(int n = 1; n < 32; n++)
        {
            int px = startX + step * n * i / i1;
            int py = startY;
            int pz = startZ + step * n * j / i1;
            if(i1 > 170)
                trail[pointCount].frame = step * 1000 / (i1 << 4);
            else
            if(i1 > 118)
                trail[pointCount].frame = step * 2000 / (i1 << 4);
            else
                trail[pointCount].frame = step * 3000 / (i1 << 4) + n / 3;
            // On the last point, a fast ball is marked `active` so the path continues past the
            // cup, with its speed reduced by (s − 59)/s (speed 177 keeps two thirds). A slow ball
            // ends in phase 3 inside the cup radius, or 4 outside it.
            if(n == 31)
            {
                if(i1 > 118)
                {
                    trail[pointCount].active = true;
                    phase = 4;
                    velocity.x = velocity.x * (i1 - 59) / i1;
                    velocity.z = velocity.z * (i1 - 59) / i1;
                } else
                {
                    trailEnd.x = toWhole(px);
                    trailEnd.y = toWhole(py);
                    trailEnd.z = toWhole(pz);
                    phase = 3;
                    if(ShotScene.distanceSquared(trailEnd, game.holePos) > 576)
                        phase = 4;
                }
            }
            trail[pointCount].start.copyFrom(velocity);
            trail[pointCount].end.x = px;
            trail[pointCount].end.y = py;
            trail[pointCount].end.z = pz;
            pointCount++;
        }
    }

    // Curved approach around the cup using a Bezier path
    private void buildCurve(int i, int j, int k, int l, int i1, int j1)
    {
        int holeX = game.holePos.x;
        int holeY = game.holePos.y;
        int holeZ = game.holePos.z;
        clearTrail();
        settleTime = 0;
        int lastX = 0;
        int lastZ = 0;
        phase = 2;
        int step;
        int startX;
        int startY;
        int startZ;
        if(aimPhase == 3)
        {
            int ballX = toWhole(position.x);
            int ballZ = toWhole(position.z);
            step = toFixed(TrigMath.sqrt((holeX - ballX) * (holeX - ballX) + (holeZ - ballZ) * (holeZ - ballZ))) / 16;
            startX = position.x;
            startY = toFixed(holeY);
            startZ = position.z;
        } else
        {
            position.x = toFixed(i);
            position.y = toFixed(holeY);
            position.z = toFixed(k);
            step = toFixed(24) / 16;
            startX = toFixed(i);
            startY = toFixed(holeY);
            startZ = toFixed(k);
        }
        // Later points take longer at lower speeds, through the `frame` factors 800, 1600, 1400
        // and 1600 over speed × 16.
        int speedXZ = TrigMath.sqrt(velocity.x * velocity.x + velocity.z * velocity.z);
        if(i1 > 170)
        {
            for(int n = 0; n < 16; n++)
            {
                lastX = startX + step * (n + 1) * velocity.x / speedXZ;
                lastZ = startZ + step * (n + 1) * velocity.z / speedXZ;
                trail[pointCount].end.x = lastX;
                trail[pointCount].end.y = startY;
                trail[pointCount].end.z = lastZ;
                trail[pointCount].frame = step * 800 / (i1 << 4);
                pointCount++;
            }

        } else
        if(i1 > 125)
        {
            for(int n = 0; n < 16; n++)
            {
                lastX = startX + step * (n + 1) * velocity.x / speedXZ;
                lastZ = startZ + step * (n + 1) * velocity.z / speedXZ;
                trail[pointCount].end.x = lastX;
                trail[pointCount].end.y = startY;
                trail[pointCount].end.z = lastZ;
                trail[pointCount].frame = step * 1600 / (i1 << 4);
                pointCount++;
            }

        } else
        if(i1 > 112)
        {
            for(int n = 1; n < 16; n++)
            {
                lastX = startX + step * n * velocity.x / speedXZ;
                lastZ = startZ + step * n * velocity.z / speedXZ;
                trail[pointCount].end.x = lastX;
                trail[pointCount].end.y = startY;
                trail[pointCount].end.z = lastZ;
                trail[pointCount].frame = step * 1400 / (i1 << 4);
                pointCount++;
            }

        } else
        {
            for(int n = 1; n < 16; n++)
            {
                lastX = startX + step * n * velocity.x / speedXZ;
                lastZ = startZ + step * n * velocity.z / speedXZ;
                trail[pointCount].end.x = lastX;
                trail[pointCount].end.y = startY;
                trail[pointCount].end.z = lastZ;
                trail[pointCount].frame = step * 1600 / (i1 << 4);
                pointCount++;
            }

        }
        int nearX = 0;
        int nearZ = 0;
        int farX = 0;
        int farZ = 0;
        int fromX = j;
        int fromY = holeY;
        int fromZ = l;
        int midOffX = 0;
        int midOffZ = 0;
        int midX = (i + j) / 2;
        int midZ = (k + l) / 2;
        int spanX = midX - fromX;
        int spanZ = midZ - fromZ;
        int cornerX;
        int cornerZ;
        // Above speed 125, the bend point lies part of the way from the exit toward the chord
        // midpoint, by a share that shrinks as speed rises. Slower balls use a point beyond the
        // midpoint and switch to phase 1.
        if(i1 > 125)
        {
            int halfX = spanX * 10 / 20;
            int halfZ = spanZ * 10 / 20;
            int reachX = halfX * 2 * 125 / i1;
            int reachZ = halfZ * 2 * 125 / i1;
            cornerX = fromX + reachX;
            cornerZ = fromZ + reachZ;
            midOffX = fromX + reachX / 2;
            midOffZ = fromZ + reachZ / 2;
        } else
        {
            phase = 1;
            cornerX = midX - spanX * 3 * 18 / toFixed(24);
            cornerZ = midZ - spanZ * 3 * 18 / toFixed(24);
        }
        int side;
        // The sign tells which side of the line from the exit through the chord midpoint the hole
        // lies on (zero on the line). With enough offset (above 81) the control points are turned
        // 90 degrees about the chord midpoint toward or away from that side.
        if((side = ((-fromZ << 2) + (k + l << 2) / 2) * (holeX - fromX) + 0 * (holeY - fromY)
                + ((fromX << 2) - (i + j << 2) / 2) * (holeZ - fromZ)) > 0 && j1 > 81)
        {
            nearX = -cornerZ + (i + j) / 2 + (k + l) / 2;
            nearZ = cornerX + (k + l) / 2 - (i + j) / 2;
            farX = -midOffZ + (i + j) / 2 + (k + l) / 2;
            farZ = midOffX + (k + l) / 2 - (i + j) / 2;
        } else
        if(side < 0 && j1 > 81)
        {
            nearX = cornerZ + (i + j) / 2 - (k + l) / 2;
            nearZ = -cornerX + (k + l) / 2 + (i + j) / 2;
            farX = midOffZ + (i + j) / 2 - (k + l) / 2;
            farZ = -midOffX + (k + l) / 2 + (i + j) / 2;
        } else
        if(side == 0 || j1 <= 81)
        {
            if(i1 > 170)
            {
                buildArc(toWhole(velocity.x), toWhole(velocity.z), i, k, i1);
                return;
            }
            if(i1 > 155)
            {
                nearX = fromX;
                nearZ = fromZ;
                farX = midOffX;
                farZ = midOffZ;
            } else
            {
                phase = 1;
                cornerX = midX - spanX * 3 * 18 / toFixed(24);
                cornerZ = midZ - spanZ * 3 * 18 / toFixed(24);
                nearX = holeX;
                nearZ = holeZ;
            }
        }
        int nearDX = nearX - cornerX;
        int nearDZ = nearZ - cornerZ;
        int farDX = farX - cornerX;
        int farDZ = farZ - cornerZ;
        ctrlX[0] = lastX;
        ctrlZ[0] = lastZ;
        ctrlX[1] = toFixed(cornerX + nearDX * 10 / 20);
        ctrlZ[1] = toFixed(cornerZ + nearDZ * 10 / 20);
        if(phase == 1)
        {
            if(i1 > 112)
            {
                ctrlX[1] = toFixed(cornerX + nearDX * 5 / 12);
                ctrlZ[1] = toFixed(cornerZ + nearDZ * 5 / 12);
                ctrlX[2] = toFixed(cornerX + nearDX * 4 / 5);
                ctrlZ[2] = toFixed(cornerZ + nearDZ * 4 / 5);
                ctrlX[3] = -ctrlX[1] + 2 * toFixed(holeX);
                ctrlZ[3] = -ctrlZ[1] + 2 * toFixed(holeZ);
                ctrlX[3] = (ctrlX[3] + toFixed(holeX)) / 2;
                ctrlZ[3] = (ctrlZ[3] + toFixed(holeZ)) / 2;
                ctrlX[4] = toFixed(holeX);
                ctrlZ[4] = toFixed(holeZ);
            } else
            {
                int toHoleX = toFixed(holeX) - lastX;
                int toHoleZ = toFixed(holeZ) - lastZ;
                ctrlX[1] = lastX + toHoleX / 4;
                ctrlZ[1] = lastZ + toHoleZ / 4;
                ctrlX[2] = lastX + toHoleX * 2 / 4;
                ctrlZ[2] = lastZ + toHoleZ * 2 / 4;
                ctrlX[3] = lastX + toHoleX * 3 / 4;
                ctrlZ[3] = lastZ + toHoleZ * 3 / 4;
                ctrlX[4] = toFixed(holeX);
                ctrlZ[4] = toFixed(holeZ);
            }
        } else
        {
            ctrlX[2] = toFixed(cornerX + farDX * 11 / 20);
            ctrlZ[2] = toFixed(cornerZ + farDZ * 11 / 20);
        }
        // Control points are made relative to the hole before blending, which keeps the
        // fixed-point products small, and the samples are shifted back afterwards.
        if(phase == 1)
        {
            for(int n = 0; n < 5; n++)
            {
                ctrlX[n] -= toFixed(holeX);
                ctrlZ[n] -= toFixed(holeZ);
            }
            bezierBlend(5, binomial, ctrlX, ctrlZ, curveX, curveZ);
            for(int n = 0; n < 16; n++)
            {
                curveX[n] += toFixed(holeX);
                curveZ[n] += toFixed(holeZ);
            }
        } else
        {
            for(int n = 0; n < 3; n++)
            {
                ctrlX[n] -= toFixed(holeX);
                ctrlZ[n] -= toFixed(holeZ);
            }
            bezierBlend(3, binomial, ctrlX, ctrlZ, curveX, curveZ);
            for(int n = 0; n < 16; n++)
            {
                curveX[n] += toFixed(holeX);
                curveZ[n] += toFixed(holeZ);
            }
        }
        for(int n = 16; n < 32; n++)
        {
            int px = curveX[n - 16];
            int py = toFixed(holeY);
            int pz = curveZ[n - 16];
            if(phase == 1 && i1 <= 112)
                trail[pointCount].frame = 240 / i1;
            else
                trail[pointCount].frame = step * 1000 / (i1 << 4);
            trail[pointCount].end.x = px;
            trail[pointCount].end.y = py;
            trail[pointCount].end.z = pz;
            pointCount++;
        }
    }

    /**
     * Builds the binomial coefficients for degree n−1 (1, 4, 6, 4, 1 for five points) and samples
     * the curve at 16 parameters w = α·16/15 in sixteenths. The end samples are copied exactly.
     */
    private void bezierBlend(int n, int degreeCoeffs[], int x[], int y[], int outX[], int outY[])
    {
        int deg = n - 1;
        for(int k = 0; k <= deg; k++)
        {
            degreeCoeffs[k] = 1;
            int depth = 1;
            for(int logs = deg; logs >= k + 1; logs--)
            {
                degreeCoeffs[k] *= logs;
                degreeCoeffs[k] /= depth;
                depth++;
            }

        }

        for(int alpha = 0; alpha <= 15; alpha++)
        {
            int w = (alpha << 4) / 15;
            if(alpha == 0)
            {
                outX[0] = x[0];
                outY[0] = y[0];
            } else
            if(alpha == 15)
            {
                outX[15] = x[deg];
                outY[15] = y[deg];
            } else
            {
                outX[alpha] = 0;
                outY[alpha] = 0;
                for(int j = 0; j <= deg; j++)
                {
                    // `powFixed` returns 16 for power 0, so each weight carries 16^max(j,1) ×
                    // 16^max(deg−j,1). The shifts remove all but one factor of 16 from each side,
                    // and the final shift by 8 removes the remaining 256.
                    int timesW = powFixed(w, j);
                    int timesOneMW = powFixed(16 - w, deg - j);
                    int factor = degreeCoeffs[j] * timesW * timesOneMW;
                    int mx = x[j] * factor;
                    int my = y[j] * factor;
                    if(factor != 0)
                    {
                        for(int k = 1; k < j; k++)
                        {
                            mx >>= 4;
                            my >>= 4;
                        }

                        for(int k = 1; k < deg - j; k++)
                        {
                            mx >>= 4;
                            my >>= 4;
                        }

                    }
                    outX[alpha] += mx;
                    outY[alpha] += my;
                }

                outX[alpha] >>= 8;
                outY[alpha] = outY[alpha] >> 8;
            }
        }

    }

    /**
     * Power in sixteenths; power 0 returns 16, which stands for 1.
     */
    private static int powFixed(int x, int y)
    {
        int result = x;
        if(y == 0)
            return 16;
        for(int i = 1; i < y; i++)
            result *= x;

        return result;
    }

    // Ball position along the flight curve at the given time
    private Vector3 flightPosition(int time, Vector3 vel, Vector3 origin, Vector3 initialVel, boolean withDrift)
    {
        probeVec.x = 0;
        probeVec.y = 0;
        if(withDrift)
        {
            probeVec.copyFrom(game.windDrift(vel, game.currentWind()));
            int driftX = probeVec.x;
            int driftY = probeVec.y;
            probeVec.copyFrom(game.spinDrift(game.spinVector));
            probeVec.x += driftX;
            probeVec.y += driftY;
        }
        vel.x = initialVel.x + (probeVec.x * time / 1000 >> 8);
        vel.z = initialVel.z + (probeVec.y * time / 1000 >> 8);
        vel.y = initialVel.y + TrigMath.toFixedAlt(game.gravity) * time / 1000;
        scratchB.x = (origin.x << 4) + vel.x * time / 1000;
        scratchB.y = (origin.y << 4) + vel.y * time / 1000;
        scratchB.z = (origin.z << 4) + vel.z * time / 1000;
        return scratchB;
    }

    public boolean isSettled()
    {
        return state == 8 || state == 9;
    }

    /**
     * Power percentage for the next shot by surface code. Codes 2, 4, 5, 6, 7 and 10 draw a random
     * value (code 2 gives 90–98 when `nextRandom` is non-negative); the other codes give 100.
     */
    public int getPowerRange(byte byte0)
    {
        switch(byte0)
        {
        case 0: // '\0'
            return 100;

        case 1: // '\001'
            return 100;

        case 2: // '\002'
            return TrigMath.nextRandom(game.randomSeed) % 9 + 90;

        case 3: // '\003'
            return 100;

        case 4: // '\004'
            return TrigMath.nextRandom(game.randomSeed) % 21 + 65;

        case 5: // '\005'
            return TrigMath.nextRandom(game.randomSeed) % 21 + 60;

        case 6: // '\006'
            return TrigMath.nextRandom(game.randomSeed) % 21 + 60;

        case 7: // '\007'
            return TrigMath.nextRandom(game.randomSeed) % 21 + 65;

        case 8: // '\b'
            return 100;

        case 9: // '\t'
            return 100;

        case 10: // '\n'
            return TrigMath.nextRandom(game.randomSeed) % 21 + 60;
        }
        return 100;
    }

    public Vector3 unitVector(int i, int j)
    {
        return directionVec(i, j, 0);
    }

    /**
     * Direction from yaw `i` and pitch `j` with length `k`, where 0 means `TrigMath.toFixed(1)`. z
     * uses the cosine of the yaw and x its sine. y is sinB × k without the shift by 8 applied to x
     * and z. The result is the shared `scratchB`.
     */
    public Vector3 directionVec(int i, int j, int k)
    {
        int cosA = TrigMath.cos(i);
        int sinA = TrigMath.sin(i);
        int sinB = TrigMath.sin(j);
        int cosB = TrigMath.cos(j);
        if(k == 0)
            k = TrigMath.toFixed(1);
        scratchB.z = (cosA * cosB * k) >> 8;
        scratchB.y = sinB * k;
        scratchB.x = (sinA * cosB * k) >> 8;
        return scratchB;
    }

    /**
     * Sum of the three components, each multiplied through the scene's fixed-point multiply.
     */
    public static int dotProduct(Vector3 v, Triplet t)
    {
        return ShotScene.mulFixed(v.x, t.valueA) + ShotScene.mulFixed(v.y, t.valueB) + ShotScene.mulFixed(v.z, t.valueC);
    }

    /**
     * Ends a shot where the ball lies: it saves the old start for `undoShot`, lets `computeLie`
     * adjust the rest point (falling back to the old start), makes it the new start, and resets
     * motion and power for that surface.
     */
    private void resolveStop()
    {
        previousStart.copyFrom(startPos);
        restPos.x = TrigMath.fromFixed(position.x);
        restPos.y = TrigMath.fromFixed(position.y);
        restPos.z = TrigMath.fromFixed(position.z);
        computeLie(restPos, startPos, surface);
        startPos.copyFrom(restPos);
        setState((byte)0);
        bounceCount = 0;
        flightTime = 0;
        lateralOffset = 0;
        power = getPowerRange(surface);
        switch(surface)
        {
        case 0: // '\0'
        default:
            break;

        case 1: // '\001'
        case 2: // '\002'
            // Codes 1 and 2 fall through to the sound only for headings between 60 and 250,
            // excluding 150 itself.
            if((game.heading <= 60 || game.heading >= 150) && (game.heading <= 150 || game.heading >= 250))
                break;

        case 5: // '\005'
        case 6: // '\006'
        case 10: // '\n'
            game.sounds.play((byte)-1);
            break;

        case 4: // '\004'
        case 3: // '\003'
        case 9: // '\t'
            break;

        case 7: // '\007'
            game.sounds.play((byte)-1);
            break;
        }
    }

    /**
     * Clears the trail and finishes the putt. Phase 1 puts the ball in the cup and marks it holed.
     * Phases 1, 2 and 3 enter the phase-5 rest, which state 5 resolves later. Any other phase
     * except 5 is resolved at once.
     */
    private void endRoll()
    {
        clearTrail();
        onGreen = false;
        if(phase == 1)
        {
            Vector3 hole = game.holePos;
            position.x = toFixed(hole.x);
            position.y = toFixed(hole.y);
            position.z = toFixed(hole.z);
            holed = true;
            phase = 5;
            settleTime = 0;
            return;
        }
        if(phase == 3)
        {
            phase = 5;
            settleTime = 0;
            return;
        }
        if(phase == 2)
        {
            phase = 5;
            settleTime = 0;
            return;
        }
        if(phase != 5)
            resolveStop();
    }

    // Reflects the flight velocity off the surface the ball hit
    private void bounce(Vector3 contact, Triplet normal, byte lie)
    {
        switch(lie)
        {
        case 1: // '\001'
        case 2: // '\002'
            game.sounds.play((byte)2);
            break;

        case 3: // '\003'
            game.sounds.play((byte)2);
            break;

        case 4: // '\004'
        case 7: // '\007'
            game.sounds.play((byte)3);
            break;

        default:
            break;
        }
        bounceCount++;
        bounceNormal.copyFrom(normal);
        lateralOffset = -ShotScene.scaleRatio(launchVel.y * launchVel.y, 2 * game.gravity, 4);
        lateralOffset += restPos.y;
        restPos.copyFrom(contact);
        position.x = TrigMath.toFixedAlt(restPos.x);
        position.y = TrigMath.toFixedAlt(restPos.y);
        position.z = TrigMath.toFixedAlt(restPos.z);
        lateralOffset -= contact.y;
        int spread = pitchMax[lie] - pitchMin[lie];
        spread++;
        int pitch = TrigMath.nextRandom(game.randomSeed) % spread + pitchMin[lie];
        scratchB.x = velocity.x;
        scratchB.z = velocity.z;
        // Incoming velocity uses the current horizontal speed but half the segment's launch
        // vertical speed.
        scratchB.y = launchVel.y / 2;
        scratchC.x = -scratchB.x;
        scratchC.y = -scratchB.y;
        scratchC.z = -scratchB.z;
        bounceNormal.valueB = normal.valueB;
        bounceNormal.valueA = (short)-normal.valueA;
        bounceNormal.valueC = (short)-normal.valueC;
        // With `along` equal to (−v)·n, v + 2·along·n mirrors v across the surface.
        int along = dotProduct(scratchC, bounceNormal);
        int reflectX = along * bounceNormal.valueA >> 8;
        int reflectY = along * bounceNormal.valueB >> 8;
        int reflectZ = along * bounceNormal.valueC >> 8;
        int slope;
        if((slope = TrigMath.sqrt256((scratchB.x * scratchB.x >> 8) + (scratchB.z * scratchB.z >> 8))) != 0)
            slope = (scratchB.y << 8) / slope;
        int keep;
        // Steeper incoming angles lose more speed: the vertical-to-horizontal ratio over 16,
        // halved, comes off the kept percentage, and it never goes below 0.
        if((keep = pitch - (slope >> 4) / 2) < 0)
            keep = 0;
        launchVel.x = 2 * reflectX + scratchB.x;
        launchVel.y = 2 * reflectY + scratchB.y;
        launchVel.z = 2 * reflectZ + scratchB.z;
        launchVel.x = launchVel.x * keep / 100;
        launchVel.y = launchVel.y * keep / 100;
        launchVel.z = launchVel.z * keep / 100;
        launchVel.x = launchVel.x + TrigMath.toFixedAlt(spinOffset.x);
        launchVel.y = -launchVel.y;
        launchVel.z = launchVel.z + TrigMath.toFixedAlt(spinOffset.y);
        spinOffset.x = 0;
        spinOffset.y = 0;
        flightTime = 0;
        lateralOffset = 0;
    }

    /**
     * Outside means beyond the camera's x or z range, or below its lowest y, all compared in whole
     * units.
     */
    private boolean isOutsideBounds(Mobile mobile, Vector3 vector3)
    {
        scratchB.copyFrom(mobile.holeRenderer.camera.getMax());
        scratchC.copyFrom(mobile.holeRenderer.camera.getMin());
        if(TrigMath.fromFixed(vector3.x) <= scratchB.x && TrigMath.fromFixed(vector3.x) >= scratchC.x)
        {
            if(TrigMath.fromFixed(vector3.z) <= scratchB.z && TrigMath.fromFixed(vector3.z) >= scratchC.z)
                return TrigMath.fromFixed(vector3.y) < scratchC.y;
            return true;
        }
        return true;
    }

    /**
     * Surface codes 0, 8 and 9 end a bounce or roll in the callers.
     */
    private static boolean isTerminal(byte byte0)
    {
        switch(byte0)
        {
        case 0: // '\0'
        case 8: // '\b'
        case 9: // '\t'
            return true;
        }
        return false;
    }

    /**
     * Puts the ball back at the start before the last resolved shot, snapped to the ground, and
     * restores idle state and the surface's power.
     */
    public void undoShot()
    {
        if(previousStart.x != 0 || previousStart.y != 0 || previousStart.z != 0)
        {
            trace.options.copyFrom(previousStart);
            game.mobile.holeRenderer.hitTest(trace);
            previousStart.copyFrom(trace.options);
            surfaceNormal.copyFrom(trace.normal);
            surface = trace.mode;
            restPos.copyFrom(previousStart);
            startPos.copyFrom(previousStart);
            position.x = TrigMath.toFixedAlt(restPos.x);
            position.y = TrigMath.toFixedAlt(restPos.y);
            position.z = TrigMath.toFixedAlt(restPos.z);
            setState((byte)0);
            bounceCount = 0;
            flightTime = 0;
            lateralOffset = 0;
            power = getPowerRange(surface);
            game.nextState = ShotScene.MODE_PLAY;
        }
    }

    /**
     * Moves the start point along yaw `i` by length `j`, snaps it to the ground, and makes it the
     * idle rest point with power for the new surface. The shift by 12 converts the direction's
     * scale into whole units.
     */
    public void nudgeStart(int i, int j)
    {
        scratchB.copyFrom(directionVec(i, 0, j));
        startPos.x += scratchB.x >> 12;
        startPos.y += scratchB.y >> 12;
        startPos.z += scratchB.z >> 12;
        trace.options.copyFrom(startPos);
        game.mobile.holeRenderer.hitTest(trace);
        startPos.copyFrom(trace.options);
        surfaceNormal.copyFrom(trace.normal);
        surface = trace.mode;
        restPos.copyFrom(startPos);
        position.x = TrigMath.toFixedAlt(restPos.x);
        position.y = TrigMath.toFixedAlt(restPos.y);
        position.z = TrigMath.toFixedAlt(restPos.z);
        setState((byte)0);
        bounceCount = 0;
        flightTime = 0;
        lateralOffset = 0;
        power = getPowerRange(surface);
        game.changeMode(ShotScene.MODE_PLAY);
    }

    /**
     * Zeros every entry, not just the used ones, so stale `active` flags cannot make
     * `findTrailPoint` extend an old path.
     */
    private void clearTrail()
    {
        pointCount = 0;
        for(int i = 0; i < trail.length; i++)
        {
            trail[i].end.x = 0;
            trail[i].end.y = 0;
            trail[i].end.z = 0;
            trail[i].start.x = 0;
            trail[i].start.y = 0;
            trail[i].start.z = 0;
            trail[i].frame = 0;
            trail[i].active = false;
        }

    }
}
