/*
 * Runs the game's staged loading and routes platform events to the menu screen. pollProgress
 * builds the window frame, menu screen, hole renderer and panels one stage per call and reports
 * one combined percentage. handleEvent dispatches paint, dialog-result, sound and key events, and
 * startGame creates the menu screen on first use and starts loading with this object.
 * exitRequested is true from startGame until that first load completes.
 */
package unnamed;

import FendaRio.EASports.Mobile;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameController implements Loadable {
    public Mobile game;
    public MenuScreen screen;
    public boolean exitRequested;

    public GameController() {
        this.screen = null;
        this.game = Mobile.getInstance();
        this.exitRequested = false;
    }

    /**
     * Each call advances at most one stage and returns -1 on any failure: frame loading reports 2,
     * the menu maps 0–99 to 0–49, creating the renderer reports 50, and hole loading maps to
     * 50–99; e.g. holeProgress 60 gives 30 + 50 = 80. The menu screen must already exist.
     */
    public final int pollProgress(long time) {
        int initialProgress = 2;
        int menuProgress = 0;
        int frameProgress = 0;
        int holeProgress = 0;
        int halfway = 50;

        if (this.game.windowFrame == null) {
            this.game.windowFrame = new WindowFrame();
            return 1;
        }
        if (-1 == (frameProgress = this.game.windowFrame.waitForLoad(time))) {
            return -1;
        }

        if (frameProgress < 100) {
            return initialProgress;
        }
        if (-1 == (menuProgress = this.screen.waitForLoad(time))) {
            return -1;
        }
        if (menuProgress < 100) {
            return menuProgress >> 1;
        }
        if (this.game.holeRenderer == null) {
            // The renderer area starts 22 pixels down at full canvas width and leaves the font
            // height plus one pixel free at the bottom.
            this.game.holeRenderer = new HoleRenderer(
                    0,
                    22,
                    this.game.canvas
                            .getWidth(),
                    this.game.canvas
                            .getHeight() -
                            this.game.fontHeight -
                            1 -
                            22
            );
            if (this.game.holeRenderer == null) {
                return -1;
            }

            return halfway;
        }

        // The hole file name and course path must be built before step reads them from
        // Mobile.fileNameBuffer and GameState.pathB.
        if (!Mobile.buildHgoName(this.game, (byte) this.game.gameState.getCurrentHole())) {
            return -1;
        }

        GameState.setCoursePath(
                this.game.gameState.selectionB,
                (byte) 0
        );

        if (-1 == (holeProgress = this.game.holeRenderer.step(
                GameState.pathB.toString(), Mobile.fileNameBuffer.toString(), 0))) {
            return -1;
        }
        if (holeProgress < 100) {
            return (holeProgress >> 1) + halfway;
        }
        if (this.game.selectionPanel == null) {
            this.game.selectionPanel = new SelectionPanel();
        }
        if (this.game.modelBank == null) {
            this.game.modelBank = new ModelBank();
        }

        this.game.gameState.saveState();
        this.game.gameState.loadState();

        // Only the first load, begun by startGame, plays sound 1 when it completes; the flag is
        // then cleared so later loads skip it.
        if (this.exitRequested) {
            ResourceCache.getSoundManager().play((byte) 1);
        }

        this.exitRequested = false;
        return 100;
    }

    /**
     * Cancelling the first load ends the application; later cancels do nothing, and the result is
     * always false.
     */
    public final boolean cancelLoading() {
        if (this.exitRequested) {
            this.game
                    .notifyDestroyed();
        }

        return false;
    }


    /**
     * Returns true when the event was handled. 65532 stops the player, 65533 also resets the sound
     * manager, and 65534 re-enables sound only if the sound option is 1. 257 and 65535 reach
     * startGame unless a screen takes the command; unknown codes return false.
     */
    public final boolean handleEvent(MIDlet midlet, int event, int param, Object data) {
        Mobile mobile = (Mobile) midlet;

        switch (event) {
            case 65530: {
                if (this.screen != null) {
                    this.screen.paint(mobile, (Graphics) data);
                }

                return true;
            }

            case 65531: {
                mobile.canvas.resume(20);

                // A dialog result with data 1 ends the application for param 8, or for param 29
                // first opens mobile.wapUri through platformRequest; errors from that request are
                // ignored.
                if (8 == param) {
                    if (((Integer) data).intValue() == 1) {
                        mobile
                                .notifyDestroyed();

                        return true;
                    }
                } else if (29 == param) {
                    if (((Integer) data).intValue() == 1) {
                        try {
                            mobile
                                    .platformRequest(mobile.wapUri);
                            mobile
                                    .notifyDestroyed();
                        } catch (Exception e) {
                        }
                        return true;
                    }
                }

                // If the hole is not fully loaded, loading restarts, except during the first load,
                // when the application exits instead.
                if (mobile.holeRenderer != null &&
                        mobile.holeRenderer.state != 100) {
                    if (this.exitRequested) {
                        mobile
                                .notifyDestroyed();
                        return true;
                    }

                    mobile.loadingScreen.start(this, 20);
                }

                if (this.screen != null) {
                    return this.screen.handleResult(mobile, param, data);
                }

                return true;
            }

            case 65532: {
                SoundManager.stopPlayer();
                return true;
            }

            case 65533: {
                SoundManager.stopPlayer();
                ResourceCache.getSoundManager().reset();

                return true;
            }

            case 65534: {
                if (mobile.gameState.soundOption == 1) {
                    SoundManager.enableSound();
                }

                return true;
            }

            case 257: {
                if (this.screen != null) {
                    return this.screen.handleCommand(mobile, param);
                }

                break;
            }

            case 28674: {
                return this.screen.handleSoftKey(mobile, param);
            }

            case 65535: {
                break;
            }

            default: {
                return false;
            }
        }

        return this.startGame(mobile);
    }


    /**
     * Later calls only update the existing screen; the first call creates the menu screen and
     * starts loading it with this controller, marking that first load.
     */
    private boolean startGame(Mobile mobile) {
        if (this.screen != null) {
            this.screen.update(mobile);
            return true;
        }

        this.screen = new MenuScreen();

        if (this.screen == null) {
            return false;
        }

        mobile.loadingScreen.start(this, 20);
        this.exitRequested = true;
        return true;
    }

}
