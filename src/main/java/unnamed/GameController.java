package unnamed;

import FendaRio.EASports.Mobile;

import javax.microedition.lcdui.Displayable;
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
            this.game.holeRenderer = new HoleRenderer(
                    0,
                    22,
                    ((Displayable) this.game.display)
                            .getWidth(),
                    ((Displayable) this.game.display)
                            .getHeight() -
                            this.game.footer.height -
                            1 -
                            22
            );
            if (this.game.holeRenderer == null) {
                return -1;
            }

            return halfway;
        }

        if (!Mobile.checkSession(this.game, this.game.session.getOptions())) {
            return -1;
        }

        Display2.setFlag(
                this.game.session.zone,
                (byte) 0
        );

        if (-1 == (holeProgress = this.game.holeRenderer.step(
                Display2.inputBuffer.toString(), Mobile.inputText.toString(), 0))) {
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

        this.game.session.saveState();
        this.game.session.loadState();

        if (this.exitRequested) {
            ResourceCache.getRenderer().setMode((byte) 1);
        }

        this.exitRequested = false;
        return 100;
    }

    public final boolean isReady() {
        if (this.exitRequested) {
            ((MIDlet) this.game)
                    .notifyDestroyed();
        }

        return false;
    }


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
                mobile.display.scheduleTick(20);

                if (8 == param) {
                    if (((Integer) data).intValue() == 1) {
                        ((MIDlet) mobile)
                                .notifyDestroyed();

                        return true;
                    }
                } else if (29 == param) {
                    if (((Integer) data).intValue() == 1) {
                        try {
                            ((MIDlet) mobile)
                                    .platformRequest(mobile.platformUrl);
                            ((MIDlet) mobile)
                                    .notifyDestroyed();
                        } catch (Exception e) {
                        }
                        return true;
                    }
                }

                if (mobile.holeRenderer != null &&
                        mobile.holeRenderer.state != 100) {
                    if (this.exitRequested) {
                        ((MIDlet) mobile)
                                .notifyDestroyed();
                        return true;
                    }

                    mobile.eventHandler.schedule(this, 20);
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
                ResourceCache.getRenderer().clear();

                return true;
            }

            case 65534: {
                if (mobile.session.mode == 1) {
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


    private boolean startGame(Mobile mobile) {
        if (this.screen != null) {
            this.screen.update(mobile);
            return true;
        }

        this.screen = new MenuScreen();

        if (this.screen == null) {
            return false;
        }

        mobile.eventHandler.schedule(this, 20);
        this.exitRequested = true;
        return true;
    }

}
